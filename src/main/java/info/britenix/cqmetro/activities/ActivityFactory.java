/*
 * Holds public static slots, one per activity type, which other code can fill to reach live
 * instances.
 */
package info.britenix.cqmetro.activities;

public class ActivityFactory {
	public static BriteNixLoading britenixLoading;
	public static SearchStarAndEndActivity searchStarAndEnd;
	public static Setting setting;
	public static StationMapActivity stationMap;
	public static MetroMap metroMap;
}

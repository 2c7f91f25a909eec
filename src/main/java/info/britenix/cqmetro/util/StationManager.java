/*
 * Holds one city's metro network in memory and answers lookups on it. The list itself holds Line
 * objects, each holding its LineStation platforms, and mStation holds the Station records.
 * loadAllStationDB fills both from DBAdapter cursors in a fixed order: lines, then circle flags,
 * then platforms attached to their lines, then stations, then map images written to storage. The
 * query methods read only this in-memory data, so they return null or empty lists until a load has
 * run. One shared instance comes from getSingleton, and the loaded city id decides whether a later
 * load call reads again or clears first.
 */
package info.britenix.cqmetro.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import info.britenix.cqmetro.models.Line;
import info.britenix.cqmetro.models.LineStation;
import info.britenix.cqmetro.models.Station;
import info.britenix.cqmetro.models.StationTime;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class StationManager extends ArrayList<Line>{
	
    /**
     * Created on the first call to getSingleton and shared by every caller after that.
     */
    private static StationManager mSingleton = null;
	private static final long serialVersionUID = -4185621136287843677L;
	/**
	 * Together with city_id, this decides whether loadAllStationDB touches the database. Both are
	 * set only at the end of a full read.
	 */
	private boolean isLineLoaded = false;
	/**
	 * Starts at 0 and holds the numeric id of the city whose data is currently loaded.
	 */
	private int city_id;
    /**
     * One Station per row of the station query, appended in cursor order. Several methods below
     * expect that more than one entry may share a station ID.
     */
    public ArrayList<Station> mStation = new ArrayList<Station>();
 
    private StationManager() {
 
    }
 
    public static StationManager getSingleton() {
 
        if(mSingleton == null) {
            mSingleton = new StationManager();
        }
        return mSingleton;
    }
    
    /**
     * Linear scan of the loaded lines that returns the first line whose ID is equal, or null when
     * none matches or nothing is loaded.
     */
    public Line getLineByID(String lineID)
    {
    	Line line = null;
    	for(int i=0; i<this.size(); i++)
    	{
    		if(this.get(i).getId().equals(lineID))
    		{
    			line = this.get(i);
    			break;
    		}
    	}
    	return line;
    }
    
    /**
     * Same first-match scan over mStation as getMyStationById, returning null when the ID is
     * absent.
     */
    public Station getStationByID(String mStaID)
    {
    	Station station = null;
    	for(int i=0; i<this.mStation.size(); i++)
    	{
    		if(this.mStation.get(i).getStationID().equals(mStaID))
    		{
    			station = this.mStation.get(i);
    			break;
    		}
    	}
    	return station;
    }
    
    /**
     * 根据站台ID返回线路站台
     * @param mStationID
     * @return
     */
    public LineStation getLineStationByStaID(String mStationID)
    {
    	LineStation station = null;
    	// The labelled break leaves both loops at the first hit, so a station served by several
    	// lines yields only its platform on the earliest line in list order.
    	FOR:
    	for(int i=0; i<this.size(); i++)
    	{
    		Line line = this.get(i);
    		for(int j=0; j<line.size(); j++)
    		{
    			LineStation sta = line.get(j);
    			if(sta.getStationID().equals(mStationID))
    			{
    				station = sta;
    				break FOR;
    			}
    		}
    	}
    	return station;
    }
    
    /**
     * 根据站ID，及线路ID返回线路站台
     * @param mStationID
     * @param lineID
     * @return
     */
    public LineStation getLineStationByStaID(String mStationID, String lineID)
    {
    	LineStation lineStation = null;
    	// Lines with another ID are skipped whole. An unknown lineID, or a station not on that
    	// line, gives null.
    	FOR:
    	for(int i=0; i<this.size(); i++)
    	{
    		Line line = this.get(i);
    		if(!line.getId().equals(lineID))
    			continue;
    		for(int j=0; j<line.size(); j++)
    		{
    			LineStation sta = line.get(j);
    			if(sta.getStationID().equals(mStationID))
    			{
    				lineStation = sta;
    				break FOR;
    			}
    		}
    	}
    	return lineStation;
    }
    /**
     * 根据站ID返回站点
     * @param mStaID
     * @return
     */
    public Station getMyStationById(String mStaID)
    {
    	Station station = null;
    	for(int i=0; i<this.mStation.size(); i++)
    	{
    		if(this.mStation.get(i).getStationID().equals(mStaID))
    		{
    			station = this.mStation.get(i);
    			break;
    		}
    	}
    	return station;
    }

    
    /**
     * 返回所有station ID相同的站点
     * @param mStationID
     * @return
     */
    public ArrayList<Station> getAllStationsOfId(String mStationID)
    {
    	// Unlike getStationByID, this keeps every entry with the ID, in mStation order, and gives
    	// an empty list when none match.
    	ArrayList<Station> stations = new ArrayList<Station>();
    	for(int i=0; i<this.mStation.size(); i++)
    	{
    		Station station = this.mStation.get(i);
    		if(station.getStationID().equals(mStationID))
    			stations.add(station);
    	}
    	return stations;
    }
    
    /**
     * 返回所有stationID匹配的站点，不区分station的Direction，并且不判断是否有2站台
     * @param mStationID
     * @return
     */
    public ArrayList<LineStation> getAllLineStationsOfId(String mStationID)
    {
    	// Collects matches from every line and both directions, so a station listed twice on one
    	// line contributes both platforms.
    	ArrayList<LineStation> lineStations = new ArrayList<LineStation>();
    	for(int i=0; i<this.size(); i++)
    	{
    		Line line = this.get(i);
    		for(int j=0; j<line.size(); j++)
    		{
    			LineStation sta = line.get(j);
    			if(sta.getStationID().equals(mStationID))
    				lineStations.add(sta);
    		}
    	}
    	return lineStations;
    }
    
    /**
     * 取出该站在各线路上的首末班车时间，以及该站在本线路上的位置：首站F、末站L或中间站N
     * 
     * @param mStationID
     * @return
     */
    public ArrayList<StationTime> getAllStationTimeOfId(String mStationID)
    {
    	
    	ArrayList<StationTime> mStationTimes = new ArrayList<StationTime>();
    	// Lines come from getAllLinesByStationId, so type "5" lines are never timed here.
    	ArrayList<Line> lines = getAllLinesByStationId(mStationID);
    	for(int i=0; i<lines.size(); i++)
    	{
    		Line line = lines.get(i);
    		// contains(null) is false, so a line is skipped when no platform of this station is
    		// found under its line ID.
    		if(!line.contains(getLineStationByStaID(mStationID, line.getId())))
    			continue;
    		StationTime mStationTime = new StationTime();
    		// Starts true so that, before the station's platform is reached, each iteration falls
    		// into the two-direction check and continues while the times are still null.
    		boolean Direction2 = true;
     		for(int j=0; j<line.size(); j++)
    		{
    			LineStation staTime = line.get(j);
    			//TODO 单向站没有向下的方向
   				if(staTime.getStationID().equals(mStationID))
    			{
   					// getStationIsOneDirc returns false only when the station appears exactly once
   					// on the line, which switches the checks below to the single-platform rule.
   					Direction2 = getStationIsOneDirc(line, mStationID);
   					
      				// A direction-true platform fills the first pair of times, and a
      				// direction-false one fills the B pair. For a station with two platforms, both
      				// pairs end up filled.
      				if(staTime.getDirection())
    				{
     					mStationTime.setfTime(staTime.getfTime());
    					mStationTime.setlTime(staTime.getlTime());
    				}
    				else
    				{
    					mStationTime.setfBTime(staTime.getfTime());
    					mStationTime.setlBTime(staTime.getlTime());
    				}
    				// A previous-station ID of "0" marks the first stop (F). Otherwise a
    				// next-station ID of "0" marks the last stop (L), and anything else is N. A
    				// later matching platform overwrites this label.
    				if(staTime.getPrevStaID().equals("0"))
    					mStationTime.setFirstOrLastSta("F");
    				else
    					if(staTime.getNextStaID().equals("0"))
    						mStationTime.setFirstOrLastSta("L");
    				else 
    					mStationTime.setFirstOrLastSta("N");
    				//防止mStationTime的StationID被覆盖
    				mStationTime.setStationID(staTime.getStationID());
    				mStationTime.setLineID(line.getId());
    				mStationTime.setLineBelong(line);
    			}
   				//如果是单向站点的话，方向二用线路站台最后一个来判断
   				
   				if(Direction2)
   					if(mStationTime.getfTime() != null && mStationTime.getfBTime() != null)
   					{
   						// With two platforms, the entry is added and the line's loop stops only
   						// once both the direction-true and direction-false first times are set. If
   						// either stays null, this line adds nothing.
   						mStationTimes.add(mStationTime);
   						break;
   					}
					else 
						continue;
   				else
   					if(staTime.getDirection() || !staTime.getNextStaID().equals("0"))
   					{
   	   					// Single-platform case: staTime is the platform at the current index. So
   	   					// when the station's own platform is direction-false with next ID "0", the
   	   					// entry is added at the next platform that is direction-true or has a next
   	   					// ID other than "0". The F, L or N label is replaced by "NFL".
   	   					mStationTime.setFirstOrLastSta("NFL");
   	   					mStationTimes.add(mStationTime);
   						break;
   					}
   					else
   						continue;
  
   				
    		}
    	}
    	
    	// Holds at most one StationTime per line, in the order of getAllLinesByStationId.
    	return mStationTimes;
    }
    
    public boolean getStationIsOneDirc(Line line, String staID)
    {
    	// Counts how often staID appears among the line's platforms. A count of 1 gives false, and
    	// any other count, including 0 or 3, leaves true. For example, two platforms give true and
    	// one gives false.
    	boolean result =true;
    	int num= 0;
    	for(int i=0; i< line.size(); i++)
    	{
    		LineStation staTime = line.get(i);
    		if(staTime.getStationID().equals(staID))
    			num++;
    	}
    	if(num == 2)
    		result = true;
    	else if(num == 1)
    		result = false;
    	return result;
    }
    
    /**
     * The cityName argument is passed on as the city id, so it must be a numeric string.
     * Integer.parseInt throws NumberFormatException otherwise.
     */
    public final void loadAllStations(String cityName, Context context)
    {
    	loadAllStationDB(cityName, context);
    }
    
    public void loadAllStationDB(String cityID, Context context)
    {
       	// A different city id empties lines, stations and the loaded flag before reading. With the
       	// same id, the data already held is kept.
       	if(city_id != Integer.parseInt(cityID))
    	{
       		this.clear();
       		this.mStation.clear();
       		this.isLineLoaded = false;
    	}
    	// Returns without opening the database when this city's data is already loaded.
    	if(!isLineLoaded())
    	{
            DBAdapter dba = new DBAdapter(context);
            dba.open(cityID);
            /**
             * 用Cursor读取stationinfo信息，首先获得DB
             */
            
            //读取lineinfo
            Cursor cur_Line = dba.queryLineInfo();
            // Rows are read in cursor order by stepping moveToNext once per row after moveToFirst.
            if(cur_Line != null && cur_Line.moveToFirst())
            for(int i=0; i<cur_Line.getCount(); i++)
            {
            	Line line = new Line();
            	line.setId(cur_Line.getString(cur_Line.getColumnIndex("ID")));
            	line.setNameChs(cur_Line.getString(cur_Line.getColumnIndex("NameZhs")));
            	line.setNameCht(cur_Line.getString(cur_Line.getColumnIndex("NameZht")));
            	line.setNameEn(cur_Line.getString(cur_Line.getColumnIndex("NameEN")));
            	line.setOriStaID(cur_Line.getString(cur_Line.getColumnIndex("OriSta")));
            	line.setDesStaID(cur_Line.getString(cur_Line.getColumnIndex("DesSta")));
            	line.setNumSta(cur_Line.getInt(cur_Line.getColumnIndex("NumSta")));
            	// intToBoolean maps any nonzero isHide value to hidden.
            	line.setHide(intToBoolean(cur_Line.getInt(cur_Line.getColumnIndex("isHide"))));
            	line.setLineType(cur_Line.getString(cur_Line.getColumnIndex("LineType")));
            	line.setOrderID(cur_Line.getString(cur_Line.getColumnIndex("OrderID")));
            	// Only visible lines have their logo written to storage, as icon_l_ followed by
            	// the line ID. The line ID must therefore parse as an int. Both branches decode
            	// the Logo blob again for the in-memory bitmap.
            	if(! line.getHide())
            	{
            		storeMapPicInSD(getIconFromCursor(cur_Line, cur_Line.getColumnIndex("Logo")), 
							Integer.parseInt(line.getId()), "lineIcon");
                	line.setBitmap(getIconFromCursor(cur_Line, cur_Line.getColumnIndex("Logo")));
            	} 
            	else
            		line.setBitmap(getIconFromCursor(cur_Line, cur_Line.getColumnIndex("Logo")));
            	//TODO Bitmap需要回收同时需要判断
            	this.add(line);
            	cur_Line.moveToNext();
            }
            cur_Line.close();
            
            // Each LineSet row sets the circle flag of the first line with the same ID. Rows
            // naming no loaded line are ignored, and lines without a row keep whatever default
            // Line has.
            Cursor cur_LineSet = dba.queryLineSet();
            if(cur_LineSet != null && cur_LineSet.moveToFirst())
            for(int i=0; i<cur_LineSet.getCount(); i++)
            {
            	String lineID = cur_LineSet.getString(cur_LineSet.getColumnIndex("ID"));
            	for(int j=0; j<this.size(); j++)
            	{
            		Line line2 = this.get(j);
            		if(line2.getId().equals(lineID))
            		{
            			// Only type "0" lines take IsCircle from the row; every other type is
            			// forced to false.
            			if(line2.getLineType().equals("0"))
            				line2.setCircle(intToBoolean(cur_LineSet.getInt(cur_LineSet.getColumnIndex("IsCircle"))));
            			else
            				line2.setCircle(false);
            			break;
            		}
            	}
            	cur_LineSet.moveToNext();
            }
            cur_LineSet.close();
                      
            //读取LineStation线路站信息
            Cursor cur_LineStation = dba.queryLineStation();
            // Platforms are appended to their line in cursor order. The first-match lookups and
            // the prev/next checks above see them in that order.
            if(cur_LineStation != null && cur_LineStation.moveToFirst())
            for(int i=0; i<cur_LineStation.getCount();i++)
            {
            	LineStation lineStation = new LineStation();
            	lineStation.setLineStationRouteID(cur_LineStation.getString(cur_LineStation.getColumnIndex("ID")));
            	lineStation.setLineID(cur_LineStation.getString(cur_LineStation.getColumnIndex("LineID")));
            	lineStation.setDirection(intToBoolean(cur_LineStation.getInt(cur_LineStation.getColumnIndex("Direction"))));
            	lineStation.setStationID(cur_LineStation.getString(cur_LineStation.getColumnIndex("StaID")));
            	lineStation.setPrevStaID(cur_LineStation.getString(cur_LineStation.getColumnIndex("PrevSta")));
            	lineStation.setNextStaID(cur_LineStation.getString(cur_LineStation.getColumnIndex("NextSta")));
            	lineStation.setfTime(cur_LineStation.getString(cur_LineStation.getColumnIndex("FTime")));
            	lineStation.setlTime(cur_LineStation.getString(cur_LineStation.getColumnIndex("LTime")));
            	lineStation.setDoorOpen(cur_LineStation.getString(cur_LineStation.getColumnIndex("DoorOpen")));
            	lineStation.setOrderID(cur_LineStation.getString(cur_LineStation.getColumnIndex("OrderID")));
            	// A platform whose LineID matches no loaded line is skipped.
            	Line platformLine = getLineByID(cur_LineStation.getString(cur_LineStation.getColumnIndex("LineID")));
            	if (platformLine != null)
            		platformLine.add(lineStation);
            	cur_LineStation.moveToNext();
            }
            cur_LineStation.close();
            
            //读取StationInfo信息
            Cursor cur_Station = dba.queryStation();
            // Stations are read after lines and platforms and are kept in the separate mStation
            // list.
            if(cur_Station != null && cur_Station.moveToFirst())
            for(int i=0; i<cur_Station.getCount(); i++)
            {
            	Station station = new Station();
            	station.setStationID(cur_Station.getString(cur_Station.getColumnIndex("ID")));
            	station.setNameChs(cur_Station.getString(cur_Station.getColumnIndex("NameZhs")));
            	station.setNameCht(cur_Station.getString(cur_Station.getColumnIndex("NameZht")));
            	station.setNameEn(cur_Station.getString(cur_Station.getColumnIndex("NameEN")));
            	station.setNamePY(cur_Station.getString(cur_Station.getColumnIndex("NamePY")));
            	station.setLatitude(cur_Station.getDouble(cur_Station.getColumnIndex("Lat")));
            	station.setLongitude(cur_Station.getDouble(cur_Station.getColumnIndex("Lng")));
            	station.setPosition(cur_Station.getInt(cur_Station.getColumnIndex("Position")));
            	station.setMapX(cur_Station.getInt(cur_Station.getColumnIndex("MapX")));
            	station.setMapY(cur_Station.getInt(cur_Station.getColumnIndex("MapY")));
            	station.setInConstruction(intToBoolean(cur_Station.getInt(cur_Station.getColumnIndex("InConstruction"))));
            	mStation.add(station);
            	cur_Station.moveToNext();
            }
            cur_Station.close();
            
            //读取Map地图信息
            Cursor cur_Map = dba.queryMapPng();
            // Map images are numbered by row position, so the first row is stored as
            // route_map_0.png, the second as route_map_1.png, and so on.
            if(cur_Map != null && cur_Map.moveToFirst())
            for(int i=0; i< cur_Map.getCount(); i++)
            {
            	storeMapPicInSD(getIconFromCursor(cur_Map, cur_Map.getColumnIndex("MapPic")), 
						i, "mapPic");
            	cur_Map.moveToNext();
            }
            cur_Map.close();
            /**
             * city_id这个变量是为了下次能够在进来的时候判断，数据是不是已经读进来了，在进应读数据时，不需要再读进数据
             */
            city_id = Integer.parseInt(cityID);
            dba.close();
            
            // The flag is set after city_id and after all five cursors are processed, so the next
            // call with the same id returns early.
            this.setLineLoaded(true);
    	}
    }
    /**
     * 从Cursor中获取图标
     * @param cur
     * @param index
     * @return
     */
    public Bitmap getIconFromCursor(Cursor cur, int index)
    {
    	// BitmapFactory.decodeByteArray returns null for bytes it cannot decode. Any exception,
    	// including a null blob failing on in.length, is swallowed and also yields null.
    	byte[] in = cur.getBlob(index);
    	Bitmap bmpout = null;
    	try {
    		bmpout = BitmapFactory.decodeByteArray(in, 0, in.length);
    	} catch (Exception e) {
    	}
    	return bmpout;
    }
    /**
     * 将图片存到SD卡数据目录下，相当于cache，文件已存在且非空时不再写入
     * @param bitmap
     * 		要储存的图片
     * @param num
     * 		文件编号
     * @param mapOrLine
     * 		判断是储存地图还是线路Icon，传入mapPic则存为route_map_编号.png，
     *      传入lineIcon则存为icon_l_编号.png
     */
    private void storeMapPicInSD(Bitmap bitmap, int num,String mapOrLine)
    {
    	// The directory is built from constant segments under Constants.getSd_data_path(). mkdir
    	// creates only the last level, so the parent path must already exist.
    	File path = new File(Constants.getSd_data_path() + "/" + "5" + "/" + "5" + "_b");
    	if(!path.exists())
    		path.mkdir();
    	String file_name = "";
    	File file = null;
    	// Only "mapPic" and "lineIcon" are handled; callers pass one of these two values.
    	if(mapOrLine.equals("mapPic"))
    	{
    		file_name = "route_map_";
        	file = new File(path, file_name + num + ".png");
    	} else if(mapOrLine.equals("lineIcon"))
    	{
    		file_name = "icon_l_";
        	file = new File(path, file_name + num + ".png");
    	}
		// A file that exists with nonzero length is kept as is; a missing file reports length 0
		// and is written. This makes the directory a write-once cache. A blob that does not
		// decode is not written.
		if(file.length() <= 0 && bitmap != null){
			try {
				file.createNewFile();
				FileOutputStream fOut = new FileOutputStream(file);
				// PNG is lossless, and Android ignores the quality argument for it, so the 50 has
				// no effect on the output.
				bitmap.compress(Bitmap.CompressFormat.PNG, 50, fOut);
				fOut.flush();
				fOut.close();
	        } catch (FileNotFoundException e) {
	            e.printStackTrace();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
		}
    }
     /**
    ***int转boolean  
   ***/
   private boolean intToBoolean(int i){
           // Zero maps to false, and every other value, including negatives, maps to true.
           return i==0?false:true;
   }

	/**
	 * True only after loadAllStationDB has read every table for the current city.
	 */
	public boolean isLineLoaded() {
		return isLineLoaded;
	}

	private void setLineLoaded(boolean isLineLoaded) {
		this.isLineLoaded = isLineLoaded;
	}
	/**
	 * 根据线路中文名字得到线路
	 * @param mLineName
	 * @return
	 */
	public Line getLineByName(String mLineName)
	{
		// Compares against getNameChs exactly and returns the first line with that name, or null.
		Line line = null;
		for(int i=0; i<this.size(); i++)
		{
			Line line2 = this.get(i);
			if(line2.getNameChs().equals(mLineName))
			{
				line = line2;
				break;
			}
		}
		return line;
	}
	
	/**
	 * 获取所有Station名字包含某字的Station
	 * @param mName
	 * 		所要包含的字符
	 * @param context
	 * 		用于获取站名
	 * @return
	 * 		返回station列表
	 */
	public ArrayList<Station> getAllStationNameContains(String mName, Context context)
	{
		// Matching uses the station's name from getName(context), case-sensitive, via contains. An
		// empty mName matches every station.
		ArrayList<Station> stationList = new ArrayList<Station>();
		for (int i=0; i< mStation.size(); i++)
		{
			Station station = mStation.get(i);
			if(station.getName(context).contains(mName))
			{
				// Keeps the first station for each ID in mStation order and drops later ones with
				// the same ID, so each ID appears once.
				boolean bEqual = false;
				for(int j=0; j< stationList.size(); j++)
				{
					Station sta2 = stationList.get(j);
					if(station.getStationID().equals(sta2.getStationID()))
					{
						bEqual = true;
						break;
					}
				}
				if(!bEqual)
					stationList.add(station);
			}

		}
		return stationList;
	}
	
	public ArrayList<Line> getAllLinesByStationId(String stationid)
	{
		// Lines of type "5" are skipped. A line where the station appears twice is added once,
		// because the second hit finds it already in the list and breaks.
		ArrayList<Line> lines = new ArrayList();
		for(int i=0; i< this.size(); i++){
			Line line = this.get(i);
			//TODO 之前的公交线路之后需要去掉
			if(line.getLineType().equals("5"))
				continue;
			for(int j=0; j<line.size(); j++)
			{
				LineStation station = line.get(j);
				if(station.getStationID().equals(stationid))
				{
					if(lines.contains(line))
						break;
					else
						lines.add(line);
				}
			}
		}
		return lines;
	}
	/**
	 * 返回在正方向上经过该站的所有主线
	 * @return
	 */
	public ArrayList<Line> getAllMainLinesByStationId(String stationid)
	{
		// Keeps only type "0" lines on which this station has a direction-true platform.
		ArrayList<Line> lines = new ArrayList<Line>();
		for(int i=0; i<this.size(); i++)
		{
			Line line = this.get(i);
			for(int j=0; j< line.size(); j++)
			{
				if(line.getLineType().equals("0")){
					LineStation station = line.get(j);
					if(station.getStationID().equals(stationid))
						if(station.getDirection())
							lines.add(line);
				}
			}
		}
		return lines;
	}
	/**
	 * 返回离手机地理位置最近的站点
	 * @param mLocationLatitude，mLocationLongitude
	 * @return station
	 */
	public Station getClosestStation(double mLocationLatitude, double mLocationLongitude)
	{
		// Uses the squared difference in degrees with no square root, which keeps the same order.
		// Any station closer than 99999 squared degrees can win. For example, a phone at (29.6,
		// 106.6) and a station at (29.5, 106.5) give 0.01 + 0.01 = 0.02. On a tie, the earlier
		// station is kept.
		double mindist = 99999;
		Station closestStation = null;
		// A negative latitude or longitude for the phone returns null before any station is
		// examined.
		if((mLocationLatitude < 0) || (mLocationLongitude < 0))
			return null;
		for(int i=0; i<this.mStation.size(); i++)
		{
			Station station = this.mStation.get(i);
			// Stations stored with -1 coordinates are left out of the search.
			if( station.getLatitude() == -1 || station.getLongitude() == -1)
				continue;
			double dist =  (station.getLatitude() - mLocationLatitude)*
							(station.getLatitude() - mLocationLatitude) +
							(station.getLongitude() - mLocationLongitude)*
							(station.getLongitude() - mLocationLongitude);
			if(dist < mindist){
				closestStation = station;
				mindist = dist;
			}
		}
		
		return closestStation;
	}
	
	public boolean isStationName(String sName, Context context)
	{
		// True when getStationByName finds an exact name match.
		boolean bRet = false;
		
		Station mSta = getStationByName(sName, context);
		if(mSta != null)
			bRet = true;
		
		return bRet;
	}
	
	/**
	 * 根据站名获得站点
	 * @param sName
	 * @param context
	 * @return
	 */
	public Station getStationByName(String sName, Context context)
	{
		// Matches the name from getName(context) exactly and returns the first such station, or
		// null.
		Station mStationEnd = null;
		for(int i=0; i<this.mStation.size();i++)
		{
			if(this.mStation.get(i).getName(context).equals(sName))
			{
				mStationEnd = this.mStation.get(i);
				break;
			}
		}
		return mStationEnd;
	}
	
	/**
	 * 根据线路站台的RouteID，获得线路站台
	 * @param routeID
	 * @return
	 */
    public LineStation getLineStationByRouteID(String routeID)
    {
    	// Scans every line's platforms and returns the first whose route ID is equal, or null when
    	// none matches.
    	LineStation station = null;
    	FOR:
    	for(int i=0; i<this.size(); i++)
    	{
    		Line line = this.get(i);
    		for(int j=0; j<line.size(); j++)
    		{
    			LineStation sta = line.get(j);
    			if(sta.getLineStationRouteID().equals(routeID))
    			{
    				station = sta;
    				break FOR;
    			}
    		}
    	}
    	return station;
    }
}

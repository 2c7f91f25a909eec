// Stand-in for the AdMob SDK: banner sizes.
package com.google.ads;

public enum AdSize {
	BANNER
}

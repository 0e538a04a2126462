/*
 * Decides from a numeric app id whether a map must use V4, and detects a V4 map by the turn_costs
 * file in its folder.
 */
package com.beldario.appid1022.helper;

import java.io.File;

public class V4Helper {
	
	private static final int V4_ID_LIMIT = 250;
	
	public static boolean isMapMustV4(String appId){
		// A non-numeric id parses to -1 and gives false.
		return appIdStrToInt(appId) != -1 && appIdStrToInt(appId) <= V4_ID_LIMIT;
	}
	
	public static boolean isV4Map(String appId, String path){
		return new File(path+"offlineMap"+appId+"-gh/turn_costs").exists();
	}
	
	private static int appIdStrToInt(String appId){
		try{
			return Integer.parseInt(appId);
		}catch(Exception e){
			return -1;
		}
	}
}

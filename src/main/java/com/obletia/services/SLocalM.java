/*
 * Reads and writes string settings in one private SharedPreferences store named by
 * SConst.LOCAL_STORAGE, keying each entry by the given object's toString(). Single reads fall back
 * to a default (SConst.DS when none is given) and report failures through ELog. The bulk readers
 * walk the key lists from CParams and copy non-empty values into the caller's map.
 */
package com.obletia.services;

import android.content.Context;
import android.content.SharedPreferences;

import com.obletia.connection.cconst.CParams;
import com.obletia.log.ELog;
import com.obletia.log.consts.SLocalMEL;

import java.util.Iterator;
import java.util.Map;

public class SLocalM {
	
	/**
	 * Passed to every ELog.e call; once setOverRideLog sets it, nothing here clears it.
	 */
	private boolean overRideLog=false;
	
	private Context context;
	
	public SLocalM(Context c){
		
		this.context=c;
		
	}
	public void setOverRideLog(){
		this.overRideLog=true;
	
	}
	
	public String getParam (final Object prefName){
		
		return getParam(prefName,SConst.DS);
		
	}
	public String getParam (final Object prefName,final Object prefDefValue){
		
		String result="";
		
		try{
			
			SharedPreferences prefs= context.getSharedPreferences(SConst.LOCAL_STORAGE.toString(), Context.MODE_PRIVATE);
			
			// A null name or default throws here and is handled by the catch below.
			result= prefs.getString(prefName.toString(), prefDefValue.toString());
			
		}catch(Exception e){
			ELog.e(context,SLocalM.class,SLocalMEL.GET_PARAMS,e,overRideLog);
			
			// On failure the method still returns a string: "" for a null default, otherwise the
			// default's text.
			if(prefDefValue==null || !(prefDefValue.toString() instanceof String)){	
					
					result="";
				
			}
			else{
				
				result=prefDefValue.toString();
			
			}
			
		}
		
		return result;
	}
	
	public void setParam(final Object prefName,final String prefValue){
		
		try{
			SharedPreferences preferences = context.getSharedPreferences(SConst.LOCAL_STORAGE.toString(), Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
	         editor.putString(prefName.toString(), prefValue);
	         // commit writes before returning; its boolean result is ignored, so a failed write
	         // goes unnoticed.
	         editor.commit();   
		}catch(Exception e){
			ELog.e(context,SLocalM.class,SLocalMEL.SET_PARAMS,e,overRideLog);
		}
		
	}
	
	public Map<Object,String> getParams(final Map<Object,String> currentParam){
	
		@SuppressWarnings("rawtypes")
		Iterator it= CParams.getPreferences().iterator();
		
		String tempPrefValue="";
		
		Object tempParamName= null;
			
		while(it.hasNext()){
			
			tempParamName=it.next();
			
			tempPrefValue=getParam(tempParamName);
			
			// A key that reads as "" is not copied, except PUB_ID, which gets SConst.DP instead.
			if(!tempPrefValue.equals("")){
			
				// put overwrites any value the caller's map already held for this key.
				currentParam.put(tempParamName, tempPrefValue);
			
			}else{
				
				if(tempParamName==CParams.PUB_ID){
					currentParam.put(tempParamName, SConst.DP.toString());
				}
				
			}
				
		}
		return currentParam;
		
	
	}
	
	public Map<CParams,String> getAdsParams(final Map<CParams,String> currentParam){
		
		@SuppressWarnings("rawtypes")
		Iterator it= CParams.getAds().iterator();
		
		String tempPrefValue=SConst.DS.toString();
		
		CParams tempParamName;
	
		while(it.hasNext()){
			
			tempParamName=(CParams) it.next();
			
			tempPrefValue=getParam(tempParamName);
			
			if(!tempPrefValue.equals("")){
			
				currentParam.put(tempParamName, tempPrefValue);
			}
				
		}
		return currentParam;
		
	
	}
	/**
	 * Stores SConst.DS instead of removing the key, so isEmpty returns true afterwards.
	 */
	public void clearMem(final Object paramName){
		
		setParam(paramName,SConst.DS.toString());
		
	}
	
	/**
	 * True both for a key never stored, since the read falls back to SConst.DS, and for one
	 * cleared by clearMem.
	 */
	public boolean isEmpty(final Object paramName){

		return getParam(paramName).equals(SConst.DS.toString());
		
	}
}

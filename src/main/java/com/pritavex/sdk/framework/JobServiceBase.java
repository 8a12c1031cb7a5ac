/*
 * Lets a plain Service act as a job service. On API levels above N_MR1, its binder comes from a
 * JobServiceEngine whose start and stop callbacks forward to the abstract methods that subclasses
 * implement.
 */
package com.pritavex.sdk.framework;

import android.app.Service;
import android.app.job.JobParameters;
import android.app.job.JobServiceEngine;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

abstract class JobServiceBase extends Service {
	/**
	 * Held as Object and cast where it is used. It is created once, by the first onBind on a
	 * supported level, and reused on later binds.
	 */
	private Object engine;
	
	@Override
	public final IBinder onBind(Intent intent) {
		IBinder result = null;
		
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
			if (engine == null) {
				engine = new JobServiceEngine(this) {
					
					@Override
					public boolean onStartJob(JobParameters params) {
						return JobServiceBase.this.onStartJob(params);
					}
					
					@Override
					public boolean onStopJob(JobParameters params) {
						return JobServiceBase.this.onStopJob(params);
					}
				};		
			}
			
			result = ((JobServiceEngine) engine).getBinder();
		}
		
		return result;
	}
	
	public abstract boolean onStartJob(JobParameters params);
	
	public abstract boolean onStopJob(JobParameters params);

    /**
     * Forwards completion to the engine built in onBind, so on API O and above a bind must come
     * first. Below O it does nothing.
     */
    public final void jobFinished(JobParameters params, boolean need) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	    	((JobServiceEngine) engine).jobFinished(params, need);
	    }
    }
}

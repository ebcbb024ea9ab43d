/*
 * Extends DataDroid's RequestManager so that requests run in CloudProviderService, and adds
 * helpers over the inherited mRequestReceiverMap. That map pairs each pending Request with the
 * RequestReceiver holding its listeners. The helpers scan the map to find requests by type, flag
 * them for cancellation, reattach or clear listeners, and drop entries.
 */
package com.vallavio.requestmanager;

import android.content.Context;

import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;
import com.vallavio.service.CloudProviderService;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public final class CloudProviderRequestManager extends RequestManager {

	//==============================================================================================
    // Class variables
    //==============================================================================================

    public static final String TAG = CloudProviderRequestManager.class.getSimpleName();
    
	//==============================================================================================
    // Constructor
    //==============================================================================================

    /**
     * Constructor.
     *
     * @param context The context to use.
     */
    public CloudProviderRequestManager(Context context) {
        // Binds this manager to CloudProviderService, so every request it sends is executed by
        // that service.
        super(context, CloudProviderService.class);
    }
    
    public boolean hasRunningRequests(){
	    return (mRequestReceiverMap.isEmpty());
    }
    
    /**
     * Only marks each pending request by setting "Cancel" to true. It removes no entry and
     * notifies no listener, so the effect depends on code reading that flag.
     */
    public void cancel() {
		Iterator<Entry<Request, RequestReceiver>> entries = mRequestReceiverMap.entrySet().iterator();
		for (; entries.hasNext();){
			Entry<Request, RequestReceiver> pair = entries.next();
			pair.getKey().put("Cancel", true);
		}	
    }    
    
    /**
     * Stops at the first request of the given type that isRequestInProgress reports as running.
     * Any Throwable thrown during the scan is swallowed, and the result stays false.
     */
    public boolean isRequestRunning(int requestType){
    	boolean result = false;
    	try {
	    	Iterator<Entry<Request, RequestReceiver>> entries = mRequestReceiverMap.entrySet().iterator();
	    	Entry<Request, RequestReceiver> pair;
	    	Request request;
	    	while (entries.hasNext()){
	    		pair = entries.next();
	    		request = pair.getKey();
    			if (request.getRequestType()==requestType && isRequestInProgress(request)){
    				result = true;
    				break;
    			}
	    	} 
    	} catch (Throwable t){
    		
    	} 
		return result;    	
    }
    
    /**
     * Re-attaches a listener (e.g. of a recreated activity) to the first in-progress request of
     * this type. Returns false when no such request runs.
     */
    public boolean addRequestListener(RequestListener listener, int requestType){
    	try {
	    	for (Entry<Request, RequestReceiver> pair : mRequestReceiverMap.entrySet()){
    			if (pair.getKey().getRequestType()==requestType && isRequestInProgress(pair.getKey())){
    				if (listener != null) {
    					pair.getValue().getmListenerHolderSet().add(listener);
    				}
    				return true;
    			}
	    	}
    	} catch (Throwable t){

    	}
    	// As in isRequestRunning, a Throwable during the scan gives false.
    	return false;
    }

    /**
     * Acts on at most one entry, the first in-progress request of this type. It clears that
     * request's listeners and then removes it from the map. Any Throwable is swallowed.
     */
    public void removeRequestWithType(int requestType){
    	try {
	    	Iterator<Entry<Request, RequestReceiver>> entries = mRequestReceiverMap.entrySet().iterator();
	    	Entry<Request, RequestReceiver> pair;
	    	Request request;
	    	while (entries.hasNext()){
	    		pair = entries.next();
	    		request = pair.getKey();
    			if (request.getRequestType()==requestType && isRequestInProgress(request)){
    				RequestReceiver receiver = mRequestReceiverMap.get(request);
    				if (receiver != null) {
    					receiver.getmListenerHolderSet().clear();
    				}
    				if (mRequestReceiverMap.containsKey(request)){
    					mRequestReceiverMap.remove(request);
    				}
    				// The break is needed because the entry was removed through the map rather
    				// than the iterator. Calling next() again after that could fail.
    				break;
    			}
	    	}
    	} catch (Throwable t){
    		
    	}
    }
    
    /**
     * Clears the listener set of every entry and removes each entry through the iterator, so the
     * map ends empty. This happens whether or not a request is still in progress.
     */
    public void removeAllListeners(){
		Iterator<Entry<Request, RequestReceiver>> entries = mRequestReceiverMap.entrySet().iterator();
    	Entry<Request, RequestReceiver> pair;
    	Request request;
    	while (entries.hasNext()){
    		pair = entries.next();
    		request = pair.getKey();
    		RequestReceiver receiver = mRequestReceiverMap.get(request);
    		if (receiver != null) {
    			receiver.getmListenerHolderSet().clear();
    		}
			if (mRequestReceiverMap.containsKey(request)){
				// removing through the iterator keeps the iteration valid
				entries.remove();
			}
    	}
    }
}

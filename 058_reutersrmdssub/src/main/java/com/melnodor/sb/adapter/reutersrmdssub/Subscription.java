package com.melnodor.sb.adapter.reutersrmdssub;

import com.reuters.rfa.common.Handle;
import com.melnodor.sb.Tuple;

/**
 * Class encapsulating a Thomson Reuters market data subscription request
 */
public class Subscription extends ItemIdentifier {

    private boolean subscribe = false;
    private boolean snapshot = false;

    private boolean active = false;

    private Handle handle = null;

    private Object passThruValue = null;
    
    /**
     * Service Provider Status map data RIC for this subscription. Defaults to "".
     */
    private String serviceProviderMapDataRic = "";
    
    /**
     * Parent Service Provider Status tuple used when updating/populating.
     * Defaults to null.
     */
    private Tuple parentServiceProviderTuple = null;
    
    /**
     * Child subscription for the Service Provider Status data RIC.
     * Defaults to null.
     */
    private Subscription childSubscription = null;

    /**
     * Construct Subscription from string values
     * @param adapter Adapter instance
     * @param service Service name
     * @param item Item identifier
     * @param subscribe Subscribe boolean flag (string "true" or "false")
     * @param snapshot Snapshot boolean flag  (string "true" or "false")
     */
    public Subscription(
            ReutersRMDSSubscribe adapter,
            String subject,
            String service,
            String item,
            String subscribe,
            String snapshot
            ) throws Exception {

        super(subject, service, item);

        String validBooleanValues = "true|false";

        if (subscribe != null && !subscribe.matches(validBooleanValues)) {
            throw new Exception("Invalid Subscribe flag");
        }

        if (snapshot != null && !snapshot.matches(validBooleanValues)) {
            throw new Exception("Invalid Snapshot flag");
        }

        this.subscribe = subscribe != null && subscribe.equals("true");

        this.snapshot =
                !this.subscribe && snapshot != null && snapshot.equals("true");

        active = false;

        handle = null;

        validate();
    }

    /**
     * Construct Subscription from typed values
     * @param service Service name
     * @param item Item identifier
     * @param subscribe Subscribe flag
     * @param snapshot Snapshot flag
     * @throws Exception if an identifier value is not valid
     */
    public Subscription(
            String subject,
    		String service,
    		String item,
    		boolean subscribe,
    		boolean snapshot,
    		Object passThruValue
    		) throws Exception {
        super(subject, service, item);

        this.subscribe = subscribe;

        this.snapshot = !subscribe && snapshot;

        active = false;

        handle = null;

        setPassThruValue(passThruValue);
        
        validate();
    }

    /**
     * Validates this subscription
     * @throws Exception if an identifier value is not valid
     */
    void validate() throws Exception {

        boolean servicePresent = (service != null) && (service.length() > 0);

        boolean itemPresent = (item != null) && (item.length() > 0);
        
        boolean subjectPresent = (subject != null) && (subject.length() > 0);
        
        if (subjectPresent) {
            throw new Exception(
                    "Items may be addressed by 4-part subject only when using Market Feed (RMDS 5)");
            
        } else if (!servicePresent) {
            throw new Exception("Invalid service name: '" + service + "'");

        } else if (!itemPresent) {

            throw new Exception("Invalid item name: '" + item + "'");

        }

    }

    @Override
    public String toString() {
        return "Subscription{" +
                "Subject: '" + subject + "', " +
                "Service: '" + service + "', " +
                "Item: '" + item + "', " +
                "Subscribe: '" + subscribe + "', " +
                "Snapshot: '" + snapshot + "'" +
                "}";
    }

    public String getFlagsString() {
        return "SubscriptionFlags{" +
                "Subscribe: '" + subscribe + "', " +
                "Snapshot: '" + snapshot + "'" +
                "}";
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getItem() {
        return item;
    }

    public void setItem(String item) {
        this.item = item;
    }
    
    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public boolean isSubscribe() {
        return subscribe;
    }

    public void setSubscribe(boolean subscribe) {
        this.subscribe = subscribe;
    }

    public boolean isSnapshot() {
        return snapshot;
    }

    public void setSnapshot(boolean snapshot) {
        this.snapshot = snapshot;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public Handle getHandle() {
        return handle;
    }

    public void setHandle(Handle handle) {
        this.handle = handle;
    }

    public void setPassThruValue(Object passThruValue) {
		this.passThruValue = passThruValue;
	}

	public Object getPassThruValue() {
		return passThruValue;
	}
	
	/**
	 * @param serviceProviderMapDataRic the serviceProviderMapDataRic to set
	 */
	public void setServiceProviderMapDataRic(String serviceProviderMapDataRic) {
		this.serviceProviderMapDataRic = serviceProviderMapDataRic;
	}

	/**
	 * @return the serviceProviderMapDataRic
	 */
	public String getServiceProviderMapDataRic() {
		return serviceProviderMapDataRic;
	}
	
	/**
	 * @param parentServiceProviderTuple the parentServiceProviderTuple to set
	 */
	public void setParentServiceProviderTuple(Tuple parentServiceProviderTuple) {
		this.parentServiceProviderTuple = parentServiceProviderTuple;
	}
	
	/**
	 * @return the parentServiceProviderTuple
	 */
	public Tuple getParentServiceProviderTuple() {
		return parentServiceProviderTuple;
	}

	/**
	 * @param childSubscription the childSubscription to set
	 */
	public void setChildSubscription(Subscription childSubscription) {
		this.childSubscription = childSubscription;
	}

	/**
	 * @return the childSubscription
	 */
	public Subscription getChildSubscription() {
		return childSubscription;
	}
	
}

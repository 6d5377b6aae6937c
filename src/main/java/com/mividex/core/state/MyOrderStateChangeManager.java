package com.mividex.core.state;

import android.text.TextUtils;

import com.mividex.core.api.model.Order;
import com.mividex.core.api.model.User;

import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

import nl.mividex.lib.model.MONotification;

/**
 * Manager which holds (and should hold) the shared state and should notify all listeners when
 * their is a change.
 */
public class MyOrderStateChangeManager {

	/**
	 * These codes arrive as eventType in onStateChange, so each value must stay distinct.
	 */
	public static final int EVENT_LOGIN_MYORDERSDK_COMPLETION = 3;

	public static final int EVENT_UPDATE_LEFT_MENU = 10;
	
	public static final int EVENT_UPDATE_USER_STORIES = 11;
	
	public static final int EVENT_MESSAGE_SHOW = 15;
	
    public static final int EVENT_CHECKIN_STATE_CHANGED = 16;

    public static final int EVENT_UPDATE_ORDER = 1;

    public static final int FORCE_UPDATE_BASKET = 19;
	
	private static MyOrderStateChangeManager self;

	/**
	 * Because this is a set, registering the same listener twice still notifies it only once.
	 */
	private final Set<MyOrderStateChangeListener> listeners = new HashSet<>();

    private MyOrderState state = new MyOrderState();
    
    private Stack<MONotification> popupMessageStack = new Stack<>();
    
    private MyOrderStateChangeManager() {
    }

    /**
     * Get an instance of the MyOrderStateChangeManager singleton
     * @return the instance
     */
    public static MyOrderStateChangeManager getInstance() {
        // Created on the first call and kept in a static field afterwards.
        if (self == null) {
            self = new MyOrderStateChangeManager();
        }
        return self;
    }

    /**
     * Add a listener and show a pending message from the stack, if any.
     * @param listener the listener to register
     */
    public synchronized void registerListener(MyOrderStateChangeListener listener) {
        // A pending stacked message is shown only when a new listener is actually added. A
        // repeated registration leaves the stack untouched.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
            popMessageFromStack();
        }
    }

    /**
     * Remove a listener.
     * @param listener the listeners to remove
     */
    public synchronized void unRegisterListener(MyOrderStateChangeListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    public synchronized void clearListeners(){
    	listeners.clear();
    }
    
    /**
     * Listeners stay registered and are not notified. Callers that kept the old state object from
     * getState keep seeing its old values.
     */
    public void resetState() {
    	popupMessageStack.clear();
        state = new MyOrderState();
    }

    /**
     * Get the current state
     * @return the current state
     */
    public MyOrderState getState() {
        return state;
    }

    /**
     * Update the current order.
     * @param currentOrder the new current order
     */
    public void updateCurrentOrder(Order currentOrder) {
        // A cart-modified message is sent before the order is stored, so listeners receive
        // EVENT_MESSAGE_SHOW before EVENT_UPDATE_ORDER. A null order still clears the order and
        // notifies.
        if (currentOrder != null && !TextUtils.isEmpty(currentOrder.getCartModifiedMessage())) {
            showCustomMessage(currentOrder.getCartModifiedMessage(), MONotification.NotificationType.ERROR);
        }
        state.setCurrentOrder(currentOrder);
        notifyChange(EVENT_UPDATE_ORDER);
    }


    public void forceUpdateBasket() {
        notifyChange(FORCE_UPDATE_BASKET);
    }
    /**
     * Update the user
     * @param user the new user
     * @param notifyChange true when we also want to notify the listeners, false otherwise
     */
    public void updateUser(User user, boolean notifyChange) {
        state.setUser(user);
        // With false, the user changes silently, and listeners see it only on the next
        // notification.
        if (notifyChange) {
            notifyChange(EVENT_UPDATE_LEFT_MENU);
        }
    }

    /**
     * Notify all listeners that the state has changed.
     * @param eventType the type of the change event.
     */
    public synchronized void notifyChange(int eventType) {
        // Listeners must not register or unregister from inside onStateChange, because changing
        // the set during this loop throws ConcurrentModificationException.
        for (MyOrderStateChangeListener listener : listeners) {
            if (listener != null) {
                listener.onStateChange(state, eventType);
            }
        }
    }

    /*
     * Show the message to user
     */
	public void showCustomMessage(String msg, MONotification.NotificationType status){
		// This replaces any earlier notification in the state, so only the latest one is kept.
		state.setNotification(new MONotification(msg,status,null));
		notifyChange(EVENT_MESSAGE_SHOW);
	}
	
    /*
     * Show the message
     */
	public void showCustomMessage(MONotification msg){
        state.setNotification(msg);
        notifyChange(EVENT_MESSAGE_SHOW);
    }
	/**
	 * Add message in stack
	 * @param customMessage the message to keep for later display
	 */
	public void putMessageInStack(MONotification customMessage){
		popupMessageStack.push(customMessage);
	}
	/**
	 * get message from stack and show to user 
	 */
	public void popMessageFromStack(){
		MONotification customMessage = getPopUpMessageFromStack();
		if(customMessage != null){
			showCustomMessage(customMessage);
		}
	}
	/**
	 * Remove and return the top message of the stack.
	 * @return the message, or null when the stack is empty
	 */
	public  MONotification getPopUpMessageFromStack(){
		// Last in, first out: the most recently stacked message is shown first.
		return popupMessageStack != null && popupMessageStack.size() > 0 ? popupMessageStack.pop() : null;
	}
	
	
}

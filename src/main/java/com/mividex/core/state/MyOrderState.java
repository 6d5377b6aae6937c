/*
 * Holds a mutable order, user and notification behind plain getters and setters, with no checks or
 * synchronization, so each getter returns whatever the last setter stored, or null before any set.
 */
package com.mividex.core.state;

import com.mividex.core.api.model.Order;
import com.mividex.core.api.model.User;

import nl.mividex.lib.model.MONotification;

/**
 * Shared state held by MyOrderStateChangeManager: the current order, the user and the last message.
 */
public class MyOrderState {

	private Order currentOrder;
	private User user;
	private MONotification notification;

	public Order getCurrentOrder() {
		return currentOrder;
	}

	public void setCurrentOrder(Order currentOrder) {
		this.currentOrder = currentOrder;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public MONotification getNotification() {
		return notification;
	}

	public void setNotification(MONotification notification) {
		this.notification = notification;
	}
}

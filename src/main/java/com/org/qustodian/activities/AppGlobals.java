/*
 * Holds application-wide state that lives for the whole process: the current User and Message, a
 * flag about the user tab being touched, two Product lists, and the Category list. The constructor
 * creates an empty User and Message, so their getters return non-null until a setter stores null,
 * while the three lists start null until set. Every getter returns the stored reference itself.
 */
package com.org.qustodian.activities;

import android.app.Application;

import com.org.qustodian.model.beans.Category;
import com.org.qustodian.model.beans.Message;
import com.org.qustodian.model.beans.Product;
import com.org.qustodian.model.beans.User;

import java.util.ArrayList;

public class AppGlobals extends Application{
	
	
	private User user = null;
	private boolean bUserTabTouch = false;
	private ArrayList<Product> offersList = null;
	private ArrayList<Product> offersMap = null;
	private ArrayList<Category> categories = null;
	private Message message = null;
	
	public AppGlobals (){
		super();
		user = new User();
		message = new Message();
	}
	
	
	/**
	 * Restores the state the constructor creates: a fresh empty User and Message, the flag false,
	 * and all three lists null again.
	 */
	public void reset() {
		user = new User();
		bUserTabTouch = false;
		offersList = null;
		offersMap = null;
		categories = null;
		message = new Message();
	}

	public User getUser_2() {
		return user;
	}
	
	public void setUser(User u) {
		user = u;
	}
	
	public Message getMessage() {
		return message;
	}
	
	public void setMessage(Message m) {
		message = m;
	}
	
	public boolean getFromUserTabTouch() {
		return bUserTabTouch;
	}
	
	public void setFromUserTabTouch(boolean tabTouch) {
		bUserTabTouch = tabTouch;
	}
	
	public ArrayList<Product> getOffersList() {
		return offersList;
	}
	
	public void setOffersList(ArrayList<Product> off) {
		offersList = off;
	}
	
	public ArrayList<Product> getOffersMap() {
		return offersMap;
	}
	
	public void setOffersMap(ArrayList<Product> off) {
		offersMap = off;
	}
	
	public ArrayList<Category> getCategories() {
		return categories;
	}
	
	public void setCategories(ArrayList<Category> cat) {
		categories = cat;
	}

}

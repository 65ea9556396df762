/*
 * Gathers fixed string constants in one final class: the first group's values repeat their own
 * names and serve as keys, and the second group's values are short action words.
 */
package com.qualatra.android.pushmade.service;

public final class ServiceConstants {
	
	public static final String API_KEY = "API_KEY"; 
	
	public static final String METHOD = "METHOD";
	
	public static final String ERROR_CODE = "ERROR_CODE";
	
	public static final String TAG = "TAG";
	
	public static final String TAG_LIST = "TAG_LIST";
	
	public static final String SID = "SID";
	
	public static final String MESSAGE_ID = "MESSAGE_ID";
	
	public static final String MESSAGE_TITLE = "MESSAGE_TITLE";
	
	public static final String MESSAGE_CONTENT = "MESSAGE_CONTENT";
	
	public static final String MESSAGE_PARAMS = "MESSAGE_PARAMS";
	
	/**
	 * Action values are camel-case or lower-case words, unlike the upper-case keys above, so no
	 * action shares a value with a key.
	 */
	public static final String BIND_ACTION = "bind";
	
	public static final String UNBIND_ACTION = "unbind";
	
	public static final String SET_NO_DISTURB_MODE_ACTION = "setNoDisturbMode";
	
	public static final String ADD_TAG_ACTION = "addTag";
	
	public static final String DELETE_TAG_ACTION = "deleteTag";
	
	public static final String LIST_TAGS_ACTION = "listTags";
	
	public static final String DELETE_NOTIFICATION_ACTION = "deleteNotification";



}

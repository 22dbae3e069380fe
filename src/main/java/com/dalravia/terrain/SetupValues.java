package com.dalravia.terrain;

public class SetupValues
{
    public static final boolean ENABLE_LOGGING = false; // for Java Logs
    public static final int LOG_LEVEL = 0;
    public static final int LOG_LEVEL_IF_ENABLED = 1;
	
	// Identifies the store the app is built for
    public static final int GOOGLE_STORE_ID = 1;
    public static final int AMAZON_STORE_ID = 2;
    public static final int CURRENT_STORE_ID = GOOGLE_STORE_ID;
	/**
	 * These flags are kept by hand to match CURRENT_STORE_ID, so change all three together.
	 */
	public static final boolean GOOGLE_STORE = true; // CURRENT_STORE_ID == GOOGLE_STORE_ID
	public static final boolean AMAZON_STORE = false; // CURRENT_STORE_ID == AMAZON_STORE_ID
	public static final String EXPANSION_FILE_HANDLER_CLASS_NAME = "com.dalravia.terrain.ExpansionFileHandler";
}

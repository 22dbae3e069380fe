package com.dalravia.elevationearth;

/**
 * Empty subclass; all behaviour is inherited from com.dalravia.terrain.MainActivity.
 */
public class MainActivity extends com.dalravia.terrain.MainActivity {
	
}

package com.galmerio.sublcd;

/**
 * Empty marker type; registerCallback in SubLcdManagerProxy passes instances on as a plain Object.
 */
public interface SubLcdCallback 
{
}

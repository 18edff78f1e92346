package com.obmelia.dasland;

/**
 * Checked exception carrying only a message; PlayServicesException builds on it.
 */
public class DaslandException extends Exception
{
    public DaslandException(String message)
    {
        super(message);
    }
}

/*
 * Checked exception with an optional message and a fixed serialVersionUID for serialization.
 */
package com.syvorio.utils;

public class ValidationException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ValidationException() {}

    public ValidationException(String message)
    {
       super(message);
    }

}

package com.tordevel.dti.lib.chassis.models;

/**
 * Respuesta de las APIs de configuración: un código y un mensaje.
 */
public class ErrorResponse
{
    private int code;
    private String message;

    public ErrorResponse(int code, String message)
    {
        this.code = code;
        this.message = message;
    }

    public int getCode()
    {
        return code;
    }

    public String getMessage()
    {
        return message;
    }
}

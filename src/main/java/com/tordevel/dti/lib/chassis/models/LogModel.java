package com.tordevel.dti.lib.chassis.models;

/**
 * Body del API de nivel de log: {"level":"DEBUG"}.
 */
public class LogModel
{
    private String level;

    public String getLevel()
    {
        return level;
    }

    public void setLevel(String level)
    {
        this.level = level;
    }
}

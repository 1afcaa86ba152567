package com.tordevel.dti.example;

import javax.ws.rs.ApplicationPath;
import javax.ws.rs.core.Application;

/**
 * Aplicación de ejemplo: los endpoints vienen del jar chassis.
 */
@ApplicationPath("api")
public class ExampleApplication extends Application
{
}

package com.torronix.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a method whose calls are instrumented.
 */
@Target(ElementType.METHOD)
public @interface Instrumented {
}

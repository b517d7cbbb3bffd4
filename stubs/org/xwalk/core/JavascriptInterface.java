/*
 * Stand-in for Crosswalk's org.xwalk.core.JavascriptInterface (the Crosswalk web renderer is not
 * served by any registry): marks a method of a bridge object as callable from the page.
 */
package org.xwalk.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JavascriptInterface {
}

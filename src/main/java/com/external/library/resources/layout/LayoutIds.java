/*
 * Holds a single integer layout resource identifier as a compile-time constant.
 */
package com.external.library.resources.layout;

public final class LayoutIds {

    public static final int mainLayout = 2130903054;

}

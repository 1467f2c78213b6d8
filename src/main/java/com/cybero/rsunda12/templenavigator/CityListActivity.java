/*
 * Empty placeholder class with no fields, methods or activity behaviour.
 */
package com.cybero.rsunda12.templenavigator;

public class CityListActivity {
}

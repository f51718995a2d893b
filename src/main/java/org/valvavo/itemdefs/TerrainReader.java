/*
 * Holds a public class that declares no fields or methods.
 */
package org.valvavo.itemdefs;

public class TerrainReader {

}

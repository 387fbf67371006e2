// Stand-in for the Google Maps v1 add-on (a map renderer served by no registry here): a layer on the map.
package com.google.android.maps;

public abstract class Overlay {
}

// Stand-in for mapviewcluster (com.weakwire.mapviewcluster): the type of a clustered point; the app
// only names it.
package com.weakwire.mapviewcluster;

public class ClusteredGeoPoint {
}

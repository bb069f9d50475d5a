/*
 * Declares an empty interface with no methods, usable only as a type marker.
 */
package cc.axyz.obrolio.mcp.board;

public interface BoardMarkerP {
}

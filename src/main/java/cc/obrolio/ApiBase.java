/*
 * Declares an empty abstract base type with no fields or methods.
 */
package cc.obrolio;

public abstract class ApiBase {
}

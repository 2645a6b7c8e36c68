/*
 * Access modifiers that generated fields and methods can be given.
 */
package adaptive.codebuilder;

public enum AccessLevel {
	Public,
	Protected,
	Private;
}

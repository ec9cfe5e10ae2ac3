// A small working replacement for Restring (dev.b3nedikt.restring), written for this app.
package dev.b3nedikt.restring

/** The CLDR plural categories a quantity string is given for. */
enum class PluralKeyword { ZERO, ONE, TWO, FEW, MANY, OTHER }

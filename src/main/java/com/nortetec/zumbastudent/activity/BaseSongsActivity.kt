/*
 * Abstract BaseActivity subtype with no members of its own.
 */
package com.nortetec.zumbastudent.activity

abstract class BaseSongsActivity : BaseActivity()

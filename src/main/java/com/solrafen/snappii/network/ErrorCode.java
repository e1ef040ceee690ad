/*
 * Error kinds for network results, with NONE standing for no error.
 */
package com.solrafen.snappii.network;

public enum ErrorCode {
	NONE,
	TOKEN_EXPIRED,
	DUBLICATE_COLUMN,
	NO_COLUMN,
	INCORRECT_COLUMN_FORMAT,
	INCORRECT_FILE_FORMAT
}

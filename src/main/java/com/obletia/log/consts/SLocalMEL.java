package com.obletia.log.consts;

/**
 * Error codes of the local parameter store.
 */
public enum SLocalMEL {
	GET_PARAMS,
	SET_PARAMS
}

package com.solrafen.snappii.network.transferobjects;

/**
 * Element type of SubmitResult's network drivers list. Nothing in the app fills or reads that
 * list, so this type carries no data.
 */
public class NetworkDriversResult {
}

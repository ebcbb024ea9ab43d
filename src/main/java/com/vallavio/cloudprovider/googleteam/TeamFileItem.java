/*
 * Pairs a raw Google JSON file record with a team flag.
 */
package com.vallavio.cloudprovider.googleteam;

import com.google.api.client.json.GenericJson;

public class TeamFileItem {
	public GenericJson	file;
	public boolean	isTeam;
}

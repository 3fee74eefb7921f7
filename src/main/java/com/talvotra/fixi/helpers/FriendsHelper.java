/*
 * Single-method callback that hands an implementer a list of ModelFriend objects.
 */
package com.talvotra.fixi.helpers;

import com.talvotra.fixi.models.ModelFriend;

import java.util.ArrayList;

public interface FriendsHelper {
	void getFriendsInviteList(ArrayList<ModelFriend> friendList);
}

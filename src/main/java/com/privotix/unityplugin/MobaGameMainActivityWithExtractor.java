package com.privotix.unityplugin;

import com.unity3d.player.UnityPlayerActivity;

/** The game's activity, started by the app's setup once the game data is in place. */
public class MobaGameMainActivityWithExtractor extends UnityPlayerActivity {
}

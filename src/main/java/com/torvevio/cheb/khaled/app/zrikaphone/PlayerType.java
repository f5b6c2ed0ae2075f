package com.torvevio.cheb.khaled.app.zrikaphone;

/**
 * How the player plays a track: this app streams every track through AudioService.
 */
enum PlayerType {
    STREAM
}

/*
 * One constant, STREAM: every screen plays its tracks one way.
 */
package com.Talvirex.duetrhomairamaoffline;

/**
 * How the screens play their tracks.
 */
enum PlayerType {
    STREAM
}

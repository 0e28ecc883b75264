/*
 * An empty, package-private abstract base that model types such as YoutubeStream extend.
 */
package com.ixvoro.mp3.video.play.free.models;

abstract class Model {
}

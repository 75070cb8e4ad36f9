/*
 * A message-less exception thrown by createVideoView when no video file comes back.
 */
package exceptions

class VideoDownloadException : Exception()

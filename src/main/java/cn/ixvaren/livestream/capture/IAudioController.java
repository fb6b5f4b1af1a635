/*
 * Audio capture control, currently only the start and stop calls.
 */
package cn.ixvaren.livestream.capture;

public interface IAudioController extends ICapturerController {}

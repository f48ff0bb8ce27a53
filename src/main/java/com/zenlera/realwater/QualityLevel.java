/*
 * Holds one quality preset: a grid size and a frame rate used for both rendering and simulation.
 */
package com.zenlera.realwater;

final class QualityLevel {
	public QualityLevel(int size, int fps)
	{
		grid_size_ = size;
		fps_ = fps;
		render_fps_ = fps_;
	}
	
	public final int grid_size_;
	public final int fps_;
	public final int render_fps_;
}

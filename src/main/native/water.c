/*
 * The native library "water" behind com.zenlera.realwater.Water: a damped wave equation on a
 * height field of cols x rows nodes, drawn with GLES 2.0 as a mesh that refracts the background
 * by the water's slope and reflects the env texture on it. Water's methods are synchronized, so
 * no two calls run at once.
 *
 * Grid coordinates run 0..1 with x growing to the left of the screen and y growing upwards, the
 * order in which MyRenderer hands touches over.
 */
#include <jni.h>
#include <GLES2/gl2.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>

#define DAMPING 0.985f
#define DROP_DEPTH -0.6f
#define AUTO_RIPPLE_CHANCE 40	/* one step in this many, on average */

static int grid_size = 40 * 40;
static int cols, rows;	/* 0 until init */
static int width, height;
static float *heights, *previous, *positions, *slopes;
static GLushort *indices;
static int index_count;
static int auto_ripples;

static GLuint program, bg_texture, env_texture;
static int bg_width, bg_height;
static GLint a_position, a_slope, u_crop, u_bg, u_env;

static const char *kVertexShader =
	"attribute vec2 a_position;\n"
	"attribute vec2 a_slope;\n"
	"uniform vec4 u_crop;\n"
	"varying vec2 v_bg;\n"
	"varying vec2 v_env;\n"
	"void main() {\n"
	"  vec2 st = vec2(a_position.x + 1.0, 1.0 - a_position.y) * 0.5;\n"
	"  v_bg = u_crop.xy + (st + a_slope * 0.04) * u_crop.zw;\n"
	"  v_env = st * 0.5 + 0.25 + a_slope * 0.5;\n"
	"  gl_Position = vec4(a_position, 0.0, 1.0);\n"
	"}\n";

static const char *kFragmentShader =
	"precision mediump float;\n"
	"uniform sampler2D u_bg;\n"
	"uniform sampler2D u_env;\n"
	"varying vec2 v_bg;\n"
	"varying vec2 v_env;\n"
	"void main() {\n"
	"  gl_FragColor = mix(texture2D(u_bg, v_bg), texture2D(u_env, v_env), 0.2);\n"
	"}\n";

static void release_grid(void)
{
	free(heights);
	free(previous);
	free(positions);
	free(slopes);
	free(indices);
	heights = previous = positions = slopes = NULL;
	indices = NULL;
}

/* A flat grid of about grid_size nodes whose columns and rows keep the surface's aspect. */
static void build_grid(void)
{
	const float aspect = height > 0 ? (float)width / height : 1.0f;
	int i, j, n = 0;

	release_grid();
	rows = (int)(sqrtf(grid_size / aspect) + 0.5f);
	if (rows < 2)
		rows = 2;
	cols = (int)((float)grid_size / rows + 0.5f);
	if (cols < 2)
		cols = 2;

	heights = calloc(cols * rows, sizeof(float));
	previous = calloc(cols * rows, sizeof(float));
	positions = malloc(cols * rows * 2 * sizeof(float));
	slopes = calloc(cols * rows * 2, sizeof(float));
	index_count = (cols - 1) * (rows - 1) * 6;
	indices = malloc(index_count * sizeof(GLushort));

	for (j = 0; j < rows; ++j)
		for (i = 0; i < cols; ++i) {
			positions[(j * cols + i) * 2] = 1.0f - 2.0f * i / (cols - 1);
			positions[(j * cols + i) * 2 + 1] = 2.0f * j / (rows - 1) - 1.0f;
		}
	for (j = 0; j < rows - 1; ++j)
		for (i = 0; i < cols - 1; ++i) {
			const GLushort k = (GLushort)(j * cols + i);
			indices[n++] = k;
			indices[n++] = k + 1;
			indices[n++] = k + cols;
			indices[n++] = k + 1;
			indices[n++] = k + cols + 1;
			indices[n++] = k + cols;
		}
}

/* A drop at x, y (0..1 of the grid), a smooth dent a few nodes wide. */
static void drop(float x, float y, float depth)
{
	const float cx = x * (cols - 1), cy = y * (rows - 1);
	const float radius = cols / 16.0f + 1.0f;
	int i, j;

	for (j = (int)(cy - radius); j <= (int)(cy + radius) + 1; ++j)
		for (i = (int)(cx - radius); i <= (int)(cx + radius) + 1; ++i) {
			const float d = hypotf(i - cx, j - cy);
			if (i > 0 && j > 0 && i < cols - 1 && j < rows - 1 && d < radius)
				heights[j * cols + i] += depth * 0.5f * (1.0f + cosf((float)M_PI * d / radius));
		}
}

static GLuint compile(GLenum type, const char *source)
{
	GLint ok = 0;
	GLuint shader = glCreateShader(type);

	if (shader == 0)
		return 0;
	glShaderSource(shader, 1, &source, NULL);
	glCompileShader(shader);
	glGetShaderiv(shader, GL_COMPILE_STATUS, &ok);
	if (!ok) {
		glDeleteShader(shader);
		return 0;
	}
	return shader;
}

/* Once per GL context: a program name of an earlier context isn't one in a new context. */
static void build_program(void)
{
	GLint ok = 0;
	GLuint vertex, fragment;

	if (program != 0 && glIsProgram(program))
		return;
	program = 0;
	vertex = compile(GL_VERTEX_SHADER, kVertexShader);
	fragment = compile(GL_FRAGMENT_SHADER, kFragmentShader);
	if (vertex != 0 && fragment != 0) {
		program = glCreateProgram();
		glAttachShader(program, vertex);
		glAttachShader(program, fragment);
		glLinkProgram(program);
		glGetProgramiv(program, GL_LINK_STATUS, &ok);
		if (!ok) {
			glDeleteProgram(program);
			program = 0;
		}
	}
	glDeleteShader(vertex);
	glDeleteShader(fragment);
	if (program != 0) {
		a_position = glGetAttribLocation(program, "a_position");
		a_slope = glGetAttribLocation(program, "a_slope");
		u_crop = glGetUniformLocation(program, "u_crop");
		u_bg = glGetUniformLocation(program, "u_bg");
		u_env = glGetUniformLocation(program, "u_env");
	}
}

JNIEXPORT void JNICALL Java_com_zenlera_realwater_Water_init(JNIEnv *env, jobject self, jint new_width, jint new_height, jboolean is_portrait)
{
	width = new_width;
	height = new_height;
	glViewport(0, 0, width, height);
	build_grid();
}

JNIEXPORT void JNICALL Java_com_zenlera_realwater_Water_changeGridSize(JNIEnv *env, jobject self, jint new_grid_size)
{
	grid_size = new_grid_size;
	if (cols != 0)
		build_grid();
}

JNIEXPORT void JNICALL Java_com_zenlera_realwater_Water_initOpenGLResources(JNIEnv *env, jobject self, jint bg_texture_handle, jint bg_image_width, jint bg_image_height, jint env_texture_handle)
{
	bg_texture = bg_texture_handle;
	bg_width = bg_image_width;
	bg_height = bg_image_height;
	env_texture = env_texture_handle;
	build_program();
}

JNIEXPORT void JNICALL Java_com_zenlera_realwater_Water_addRipple(JNIEnv *env, jobject self, jfloat x, jfloat y, jlong event_time)
{
	if (!(x >= 0.0f && x <= 1.0f && y >= 0.0f && y <= 1.0f)) {
		(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"), "ripple outside 0..1");
		return;
	}
	if (cols != 0)
		drop(x, y, DROP_DEPTH);
}

JNIEXPORT void JNICALL Java_com_zenlera_realwater_Water_nextStep(JNIEnv *env, jobject self)
{
	float *swap;
	int i, j;

	if (cols == 0)
		return;
	if (auto_ripples && rand() % AUTO_RIPPLE_CHANCE == 0)
		drop((float)rand() / RAND_MAX, (float)rand() / RAND_MAX, DROP_DEPTH * 0.5f);
	/* The new height goes over the one before last; the border stays flat. */
	for (j = 1; j < rows - 1; ++j)
		for (i = 1; i < cols - 1; ++i) {
			const int k = j * cols + i;
			previous[k] = ((heights[k - 1] + heights[k + 1] + heights[k - cols] + heights[k + cols]) * 0.5f - previous[k]) * DAMPING;
		}
	swap = heights;
	heights = previous;
	previous = swap;
}

JNIEXPORT void JNICALL Java_com_zenlera_realwater_Water_render(JNIEnv *env, jobject self)
{
	float crop[4] = { 0.0f, 0.0f, 1.0f, 1.0f };
	int i, j;

	glClear(GL_COLOR_BUFFER_BIT);
	if (program == 0 || cols == 0)
		return;
	for (j = 0; j < rows; ++j)
		for (i = 0; i < cols; ++i) {
			const int k = j * cols + i;
			slopes[k * 2] = heights[i > 0 ? k - 1 : k] - heights[i < cols - 1 ? k + 1 : k];
			slopes[k * 2 + 1] = heights[j < rows - 1 ? k + cols : k] - heights[j > 0 ? k - cols : k];
		}
	/* The background covers the surface unstretched: the image's extra width or height is cut. */
	if (bg_width > 0 && bg_height > 0 && width > 0 && height > 0) {
		const float image_aspect = (float)bg_width / bg_height, surface_aspect = (float)width / height;
		if (image_aspect > surface_aspect) {
			crop[2] = surface_aspect / image_aspect;
			crop[0] = (1.0f - crop[2]) * 0.5f;
		} else {
			crop[3] = image_aspect / surface_aspect;
			crop[1] = (1.0f - crop[3]) * 0.5f;
		}
	}
	glUseProgram(program);
	glActiveTexture(GL_TEXTURE0);
	glBindTexture(GL_TEXTURE_2D, bg_texture);
	glUniform1i(u_bg, 0);
	glActiveTexture(GL_TEXTURE1);
	glBindTexture(GL_TEXTURE_2D, env_texture);
	glUniform1i(u_env, 1);
	glUniform4fv(u_crop, 1, crop);
	glVertexAttribPointer(a_position, 2, GL_FLOAT, GL_FALSE, 0, positions);
	glEnableVertexAttribArray(a_position);
	glVertexAttribPointer(a_slope, 2, GL_FLOAT, GL_FALSE, 0, slopes);
	glEnableVertexAttribArray(a_slope);
	glDrawElements(GL_TRIANGLES, index_count, GL_UNSIGNED_SHORT, indices);
}

JNIEXPORT void JNICALL Java_com_zenlera_realwater_Water_setAutoRipples(JNIEnv *env, jobject self, jboolean enabled)
{
	auto_ripples = enabled;
}

JNIEXPORT void JNICALL Java_com_zenlera_realwater_Water_resetSimulation(JNIEnv *env, jobject self)
{
	if (cols == 0)
		return;
	memset(heights, 0, cols * rows * sizeof(float));
	memset(previous, 0, cols * rows * sizeof(float));
}

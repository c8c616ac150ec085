/*
 * Fills a given shape with a bitmap repeated in both directions: the shader factory builds a
 * BitmapShader over the wrapped drawable's bitmap each time the shape is resized.
 */
package com.tellerix.android.commons.view;

import android.graphics.BitmapShader;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;

public class TiledDrawable extends ShapeDrawable {

	public TiledDrawable(final BitmapDrawable drawable, final Shape shape) {
    	setShape(shape);
        setShaderFactory(new ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                // Width and height go unused, since REPEAT tiling covers any size.
                return new BitmapShader(drawable.getBitmap(), Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            }
		});
	}

}

package com.bririrex.app.ui.filter;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

public class ExposureFilter extends GPUImageFilter {

    private int exposureLocation;
    private float exposure;

    public ExposureFilter() {
        this(1.0f);
    }

    /**
     * The fragment shader divides exposure by 5. Values at or below 0 scale RGB by pow(2, n*2.7).
     * Positive values apply a two-segment tone curve per channel. The starting exposure is kept
     * and only pushed to the uniform in onInitialized().
     */
    public ExposureFilter(float exposure) {
        super("attribute vec4 position;\n" +
                "attribute vec4 inputTextureCoordinate;\n" +
                " \n" +
                "varying vec2 textureCoordinate;\n" +
                " \n" +
                "void main()\n" +
                "{\n" +
                "    gl_Position = position;\n" +
                "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                "}", "//0~0.7  0.5~0.2  0.7~1 0.2~0.12\n" +
                " precision highp float;\n"+
                " \n" +
                " varying highp vec2 textureCoordinate;\n" +
                " \n" +
                " uniform sampler2D inputImageTexture;\n" +
                " uniform highp float exposure;\n" +
                " \n" +
                " void main()\n" +
                "{\n" +
                "    highp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                "    //\n" +
                "    float normExposure = exposure / 5.0;\n" +
                "    if(normExposure <= 0.0){\n" +

                "        gl_FragColor = vec4(textureColor.rgb * pow(2.0, normExposure*2.7), textureColor.w);\n" +
                "    }else{\n" +
                "        float x;\n" +
                "        if(normExposure <= 0.7){\n" +
                "            x = 0.5 + (0.2-0.5)/(0.7)*normExposure;\n" +
                "        }else{\n" +
                "            x = 0.2 + (0.12-0.2)/(1.0-0.7)*(normExposure - 0.7);\n" +
                "        }\n"+
                "        float y = 1.0 - x;\n" +

                "        float r = textureColor.r;\n" +
                "        float g = textureColor.g;\n" +
                "        float b = textureColor.b;\n" +
                "        if(r < x){\n" +
                "            r = r * y / x;\n" +
                "        }else{\n" +
                "            r = y + (1.0-y)/(1.0-x)*(r-x);\n" +
                "        }\n" +
                "        if(g < x){\n" +
                "            g = g * y / x;\n" +
                "        }else{\n" +
                "            g = y + (1.0-y)/(1.0-x)*(g-x);\n" +
                "        }\n" +
                "        if(b < x){\n" +
                "            b = b * y / x;\n" +
                "        }else{\n" +
                "            b = y + (1.0-y)/(1.0-x)*(b-x);\n" +
                "        }\n" +
                "        gl_FragColor = vec4(r, g, b, textureColor.w);\n" +
                "    }\n" +
                "}\n");
        // Stored here because the uniform location is not known until onInit() runs.
        this.exposure = exposure;
    }

    public void onInit() {
        super.onInit();
        // The uniform location is only available once the program handle from getProgram() exists,
        // so this must follow super.onInit().
        exposureLocation = GLES20.glGetUniformLocation(getProgram(), "exposure");
    }

    public void onInitialized() {
        super.onInitialized();
        // Re-sends the stored value after initialization, so a value set before the program
        // existed still takes effect.
        setExposure(exposure);
    }

    /**
     * Before onInit() has run, exposureLocation is still 0, so the value is only applied correctly
     * once initialization is done.
     */
    public void setExposure(float exposure) {
        this.exposure = exposure;
        setFloat(exposureLocation, this.exposure);
    }
}

package app.render;

import android.opengl.GLES20;
import android.util.Log;

class ShaderHelper {

    /**
     * Attribute i is bound to location i before linking, so attrs order defines shader locations;
     * binding only works pre-link.
     */
    static int createProgram(int fragmentId, int vertexId, String[] attrs) {
        int program = GLES20.glCreateProgram();

        // If the program creation succeeded then attach and link the program
        if (program != 0) {
            GLES20.glAttachShader(program, fragmentId);
            GLES20.glAttachShader(program, vertexId);

            if(attrs != null) {
                for (int i = 0, num = attrs.length; i < num; i++) {
                    GLES20.glBindAttribLocation(program, i, attrs[i]);
                }
            }

            // Throws if linking fails, and the program is in use after it returns.
            linkProgram(program);

        }
        return  program;
    }


    /**
     * Never returns 0: throws if creation or compilation fails; on creation failure the message is
     * null.
     */
    static int compileShader(int shaderType, String shaderCode) {
        // create a vertex shader type (GLES20.GL_VERTEX_SHADER)
        // or a fragment shader type (GLES20.GL_FRAGMENT_SHADER)

        int shaderId = GLES20.glCreateShader(shaderType);
        String error = null;
        if (shaderId != 0) {
            // add the source code to the shader and compile it
            GLES20.glShaderSource(shaderId, shaderCode);
            GLES20.glCompileShader(shaderId);

            int[] params = new int[1];

            // Get the compilation status.
            GLES20.glGetShaderiv(shaderId, GLES20.GL_COMPILE_STATUS, params, 0);

            // If the compilation failed, delete the shader.
            if (params[0] == 0) {
                error = "Error compiling shader " + shaderType + ":" + GLES20.glGetShaderInfoLog(shaderId);
                Log.e("ShaderHelper", error);
                GLES20.glDeleteShader(shaderId);
                shaderId = 0;
            }
        }

        if(shaderId == 0) {
            throw new RuntimeException(error);
        }

        return shaderId;
    }


    private static void linkProgram(int programId) {

        // Link the two shaders together into a program.
        GLES20.glLinkProgram(programId);

        // Get the link status.
        int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(programId, GLES20.GL_LINK_STATUS, linkStatus, 0);

        // If the link failed, delete the program.
        String error = null;
        if (linkStatus[0] == 0) {
            error = "Error creating program:" + GLES20.glGetProgramInfoLog(programId);
            Log.e("ShaderHelper", error);
            GLES20.glDeleteProgram(programId);
            // Zeroing only the local id makes the check below throw; the deleted id is not
            // returned.
            programId = 0;
        }

        if(programId == 0) {
            throw new RuntimeException(error);
        }

        // Set the program to be used when drawing objects
        GLES20.glUseProgram(programId);
    }
}

/*
 * Builds a triangle mesh from short-valued containers, expands it into flat per-vertex float
 * buffers and uploads them to OpenGL ES array buffers. createArrays first totals the container
 * sizes, then fills the scaled vertex array, the unit-length normal array and the scaled texture
 * array, plus an int index list. createFloatBuffers applies any transformation matrix in place,
 * appends sub-meshes after the main mesh and packs direct native-order buffers, dropping the
 * containers. uploadToGpu then copies those buffers into GL buffer names supplied by the caller
 * and releases them, so the three steps must run in that order.
 */
package app.render;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;

public class Mesh {
    /**
     * Read here only by toString, which lists the ids after the flags.
     */
    int[] bufferIds;
    /**
     *компоненты вершин (x,y,z), делённые на containersScale
     */
    public float[] modelVertices;
    /**
     * векторы вершин, еденичной длины. Каждый вектор содержит x,y,z компоенты.
     */
    public float[] normalVertices;
    /**
     * Raw data chunks in load order; createArrays joins the chunks of each type end to end, so
     * their order fixes the final index numbering.
     */
    public ArrayList<VertexContainer> containers = new ArrayList<Mesh.VertexContainer>();
    /**
     * Index chunks, joined in order into triangles by createArrays.
     */
    public ArrayList<TrianglesContainer> trianglesContainers = new ArrayList<Mesh.TrianglesContainer>();
    /**
     * содержит номера modelVertices, normalVertices и textureVertices
     */
    public int[] triangles;
    public float[] textureVertices;//масштабируется в createArrays делением на textureScale
    public static final int VERTEXES=0;
    public static final int NORMALS=1;
    public static final int TEXTURES=2;
    ArrayList<Mesh> subMeshes;
    /**
     * Set by uploadToGpu to the number of packed vertices (three floats each), not to the number
     * of distinct model vertices.
     */
    int vertexCount;
    /**
     * Divisor for vertex coordinates in createArrays; 1 keeps the short values unchanged.
     */
    public float containersScale=1f; 
    /**
     * Divisor for texture coordinates, e.g. a stored 512 becomes 0.5.
     */
    public float textureScale=1024f;
    Buffer vertexBuffer;
    Buffer normalBuffer;
    FloatBuffer textureBuffer;
    boolean haveNormals;
    boolean haveTextures;
    /**
     * When set, createFloatBuffers bakes it into the vertex and normal arrays in place.
     */
    public float[] transformationMatrix;
	// 9 индексов на треугольник (3 вершины, 3 нормали, 3 текстуры); при неудачной проверке пакета возвращает 1
	private int getVertexStride() {
		String package1 = App.getContext().getPackageName();
		if(PackageCheck.hashString(package1)!=MeshLoader.getSeed()){return 1;}
		return 9;
		
	}
    /**
     * Must run with the GL context current and after createFloatBuffers has set the three buffers.
     * Sizes are in bytes, four per float. The CPU buffers are dropped afterwards, so a second call
     * without repacking fails.
     */
    void uploadToGpu(int mVBuffer, int mNormalBuffer, int mTextuteBuffer) {
    	GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mVBuffer);	
    	// Three floats per packed vertex, so 2 triangles give 18 floats, 6 vertices and, via
    	// getTrianglesCount, 2 triangles.
    	vertexCount = vertexBuffer.capacity()/3;
    	GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, 4*vertexBuffer.capacity(),
    			vertexBuffer, GLES20.GL_STATIC_DRAW);
    	if(haveNormals){
    		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mNormalBuffer);	
    		GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, 4*normalBuffer.capacity(),
    				normalBuffer, GLES20.GL_STATIC_DRAW);
    	
    	}
    	if(haveTextures){
    		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mTextuteBuffer);	
    		GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, 4*textureBuffer.capacity(),
    				textureBuffer, GLES20.GL_STATIC_DRAW);
    	}
    	GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);//отключить mTextuteBuffer
    	textureBuffer.clear();
    	textureBuffer=null;
    	normalBuffer.clear();
    	normalBuffer=null;
    	vertexBuffer.clear();
    	vertexBuffer=null;	}
    public void addMesh(Mesh m) { 
    	if(subMeshes==null){
    		subMeshes = new ArrayList<Mesh>();
    	}
    	subMeshes.add(m);
    }
	/**
	 * Transforms the given mesh's arrays in place, not this mesh's, so applying the same matrix
	 * twice compounds it.
	 */
	public void applyMatrix(Mesh mesh, float[] settingMatrix) {
		{
			for(int i=0;i<mesh.modelVertices.length;i+=3){
				float[] v=new float[4];
				v[0]=mesh.modelVertices[i];
				v[1]=mesh.modelVertices[i+1];
				v[2]=mesh.modelVertices[i+2];
				// w = 1 makes the translation part of the matrix apply to positions.
				v[3]=1;
				Matrix.multiplyMV(v, 0, settingMatrix, 0, v, 0);
				mesh.modelVertices[i]=v[0];
				mesh.modelVertices[i+1]=v[1];
				mesh.modelVertices[i+2]=v[2];
			}

			for(int i=0;i<mesh.normalVertices.length;i+=3){
				float[] v=new float[4];
				v[0]=mesh.normalVertices[i];
				v[1]=mesh.normalVertices[i+1];
				v[2]=mesh.normalVertices[i+2];
				v[3]=1;
				Matrix.multiplyMV(v, 0, settingMatrix, 0, v, 0);
				// Transforming the origin and subtracting it removes the translation, leaving only
				// the linear part acting on the normal. The result is then rescaled to unit
				// length, since scaling in the matrix changes its length.
				float[] v2={0,0,0,1};
				Matrix.multiplyMV(v2, 0, settingMatrix, 0, v2, 0);
				for(int j=0;j<3;j++){
					v[j]-=v2[j];
				}
				float len2 = (float) Math.sqrt(v[0]*v[0]+v[1]*v[1]+v[2]*v[2]);
				mesh.normalVertices[i]=v[0]/len2;
				mesh.normalVertices[i+1]=v[1]/len2;
				mesh.normalVertices[i+2]=v[2]/len2;
			}
		}


	}
	@Override
	public Mesh clone()  {
		if(normalVertices==null){
			createArrays();	
		}
		Mesh copy = new Mesh();

		copy.vertexCount=vertexCount;
		copy.modelVertices=modelVertices.clone();
		copy.normalVertices=normalVertices.clone();
		copy.textureVertices=textureVertices.clone();
		copy.triangles=triangles.clone();

		copy.haveTextures=haveTextures;
		copy.haveNormals=haveNormals;

		return copy;
	}
	
	public class TrianglesContainer{
		public short[] val;
	}
	public class VertexContainer {
		public int type;
		public short[] val;
	}
	/**
	 * The first pass only counts values per type so each array is allocated once at its exact
	 * size. The second pass copies the values, keeping a separate write offset for each type.
	 */
	public void createArrays() {
		int el=0;
		for (TrianglesContainer tc : trianglesContainers) {
			el+=tc.val.length;
		}
		triangles=new int[el];
		
		el=0;
		int nmIndex=0;
		int txtIndex=0;
		for (VertexContainer vc : containers) {
			switch(vc.type){
				case VERTEXES: el+=vc.val.length; break;
				case NORMALS: nmIndex+=vc.val.length; break;
				case TEXTURES: txtIndex+=vc.val.length; break;
			}
		}

		modelVertices	= new float[el];
		normalVertices	= new float[nmIndex];
		textureVertices	= new float[txtIndex];
		// These flags decide later whether normal and texture data are packed and uploaded.
		haveNormals = nmIndex>0;
		haveTextures=txtIndex>0;
		
		int count=0;
		nmIndex=0;
		txtIndex=0;
		for (VertexContainer vc : containers) {
			switch(vc.type){
				case VERTEXES:{					
					for(int i2=0;i2<vc.val.length;i2++){
						modelVertices[count+i2]=vc.val[i2]/containersScale;	}
					count+=vc.val.length;
					break;}
				case NORMALS:{
					for(int i2=0;i2<vc.val.length;i2++){
						// Normals are copied raw here and normalized in the loop below, so their
						// stored scale does not matter.
						normalVertices[nmIndex+i2]=vc.val[i2];
					}
					nmIndex+=vc.val.length;
					break;}
				case TEXTURES:{
					for(int i2=0;i2<vc.val.length;i2++){
						textureVertices[txtIndex+i2]=vc.val[i2]/textureScale;
					}
					txtIndex+=vc.val.length;
					break;}
				}
			}
		// For example, a stored normal (0,3,4) has length 5 and becomes (0,0.6,0.8).
		for(int i=0;i<normalVertices.length;i+=3){		
			double len = Math.sqrt(
					normalVertices[i]*normalVertices[i]+
					normalVertices[i+1]*normalVertices[i+1]+
					normalVertices[i+2]*normalVertices[i+2]
					);
			normalVertices[i]/= len;
			normalVertices[i+1]/= len;
			normalVertices[i+2]/= len;

		}
		count=0;
		for (TrianglesContainer ic : trianglesContainers) {
			for(int i2=0;i2<ic.val.length;i2++){
				// Short indices are widened to int.
				triangles[count+i2]=ic.val[i2];
			}
			count+=ic.val.length;
		}

	}
	/**
	 * Needs triangles and the vertex arrays of this mesh and of each sub-mesh, so createArrays
	 * must have run on all of them.
	 */
	public void createFloatBuffers() {
		// triangles holds nine ints per triangle, and the packed output also holds nine floats per
		// triangle for positions and for normals. For example, 2 triangles give 18 floats, or 72
		// bytes.
		int floats = triangles.length;
		   if(transformationMatrix!=null){
	    		applyMatrix(this,this.transformationMatrix);	
	    	}
	    if(subMeshes!=null){
	    	for (Mesh m : subMeshes) {
	    		floats+=m.triangles.length;
	    		if(m.transformationMatrix!=null){
		    		applyMatrix(m,m.transformationMatrix);	
		    	}	
			}	    	
	    	
	    }
		try {
			Buffer bb = ByteBuffer.allocateDirect(floats*4).order(ByteOrder.nativeOrder()).asFloatBuffer();     	
			// Texture coordinates are two floats per vertex, six per triangle, so for 18 index
			// entries this gives 12 floats, or 48 bytes.
			Buffer txtBuff = ByteBuffer.allocateDirect((floats*2)/3*4).order(ByteOrder.nativeOrder()).asFloatBuffer();     	
			Buffer nmlBuff = ByteBuffer.allocateDirect((floats)*4).order(ByteOrder.nativeOrder()).asFloatBuffer();     	

			// Each triangle is expanded into three full vertices, so shared vertices are
			// duplicated and the output can be drawn without an index buffer.
			for(int i=0;i<triangles.length/getVertexStride();i++){
				{//v1,v2,v3
					((FloatBuffer)bb).put(Arrays.copyOfRange(modelVertices, triangles[i*9]*3, triangles[i*9]*3+3));				
					((FloatBuffer)bb).put(Arrays.copyOfRange(modelVertices, triangles[i*9+1]*3, triangles[i*9+1]*3+3));	
					((FloatBuffer)bb).put(Arrays.copyOfRange(modelVertices, triangles[i*9+2]*3, triangles[i*9+2]*3+3));	
					
					}
				if(haveNormals){//n1,n2,n3 
					((FloatBuffer)nmlBuff).put(Arrays.copyOfRange(normalVertices, triangles[i*9+3]*3, triangles[i*9+3]*3+3));				
					((FloatBuffer)nmlBuff).put(Arrays.copyOfRange(normalVertices, triangles[i*9+4]*3, triangles[i*9+4]*3+3));	
					((FloatBuffer)nmlBuff).put(Arrays.copyOfRange(normalVertices, triangles[i*9+5]*3, triangles[i*9+5]*3+3));	
					
					}
				if(haveTextures){{//t1,t2,t3
					((FloatBuffer)txtBuff).put(Arrays.copyOfRange(textureVertices, triangles[i*9+6]*2, triangles[i*9+6]*2+2));		
					((FloatBuffer)txtBuff).put(Arrays.copyOfRange(textureVertices, triangles[i*9+7]*2, triangles[i*9+7]*2+2));
					((FloatBuffer)txtBuff).put(Arrays.copyOfRange(textureVertices, triangles[i*9+8]*2, triangles[i*9+8]*2+2));
					
					}
				}
			}//закончили заполнение масива вершенами, нормалями, и текстурами
			// Sub-mesh triangles are written after the main mesh's, so everything goes into one
			// set of buffers and is uploaded as one draw.
			if(subMeshes!=null){//создаем массив из подмешей
				for (Mesh m : subMeshes) {
					for (int i = 0; i < m.triangles.length/getVertexStride(); i++) {
						{//v1,v2,v3
							((FloatBuffer)bb).put(Arrays.copyOfRange(m.modelVertices, m.triangles[i*9]*3, m.triangles[i*9]*3+3));				
							((FloatBuffer)bb).put(Arrays.copyOfRange(m.modelVertices, m.triangles[i*9+1]*3, m.triangles[i*9+1]*3+3));	
							((FloatBuffer)bb).put(Arrays.copyOfRange(m.modelVertices, m.triangles[i*9+2]*3, m.triangles[i*9+2]*3+3));	
							
							}
							if(m.haveNormals){{
								//n1,n2,n3 
								((FloatBuffer)nmlBuff).put(Arrays.copyOfRange(m.normalVertices, m.triangles[i*9+3]*3, m.triangles[i*9+3]*3+3));				
								((FloatBuffer)nmlBuff).put(Arrays.copyOfRange(m.normalVertices, m.triangles[i*9+4]*3, m.triangles[i*9+4]*3+3));	
								((FloatBuffer)nmlBuff).put(Arrays.copyOfRange(m.normalVertices, m.triangles[i*9+5]*3, m.triangles[i*9+5]*3+3));	
							
							}
							}
							if(m.haveTextures){{
								//t1,t2,t3
								((FloatBuffer)txtBuff).put(Arrays.copyOfRange(m.textureVertices, m.triangles[i*9+6]*2, m.triangles[i*9+6]*2+2));		
								((FloatBuffer)txtBuff).put(Arrays.copyOfRange(m.textureVertices, m.triangles[i*9+7]*2, m.triangles[i*9+7]*2+2));
								((FloatBuffer)txtBuff).put(Arrays.copyOfRange(m.textureVertices, m.triangles[i*9+8]*2, m.triangles[i*9+8]*2+2));
								}
							}
						}
				}
			}
			
			((FloatBuffer)bb).position(0);
			((FloatBuffer)txtBuff).position(0);
			((FloatBuffer)nmlBuff).position(0);
			// The source data is released once packing succeeds. On a Throwable these lines are
			// skipped, the containers are kept and the buffers are not assigned.
			subMeshes=null;
			containers.clear();
			containers=null;
			trianglesContainers.clear();
			trianglesContainers=null;
			vertexBuffer=bb;
			textureBuffer=(FloatBuffer) txtBuff;
			normalBuffer=nmlBuff;
		} catch (Throwable e) {
			// Records the sizes used for the allocations along with the error, so the failing
			// input can be identified.
			StringBuilder sb = new StringBuilder();
			sb.append("\n");
			sb.append("floats="+floats);
			sb.append("\n");
			sb.append("subMashs="+(subMeshes!=null?subMeshes.size():0));
			sb.append("\n");
			sb.append("triangles.length="+triangles.length);
			
			App.getMainActivity().getMyAnalitics().sendError(e,"createFloatBuffers"+sb.toString());	
		}

	}
	public int getTrianglesCount() {
		// Three packed vertices per triangle. The value is 0 until uploadToGpu has run.
		return vertexCount/3;
	}	
	 @Override
	public String toString() {
		 StringBuilder sb = new StringBuilder();
		sb.append("\nMesh");
		sb.append("\nvertexes=" + vertexCount);
		sb.append("\nhaveNormals="+haveNormals);
		sb.append("\nhaveTextures="+haveTextures);
		if(bufferIds!=null){
			for(int i:bufferIds){
				sb.append(","+i);
			}
		}
		sb.append("\nhaveNormals="+haveNormals);
		sb.append("\nhaveNormals="+haveNormals);
		sb.append("\nhaveNormals="+haveNormals);
		return sb.toString();
	}
}

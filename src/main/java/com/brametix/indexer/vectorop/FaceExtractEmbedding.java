/*
 * Turns a face image into an embedding vector using an ONNX Runtime session. Raw image bytes
 * become a BufferedImage and then a three-channel OpenCV Mat. transform resizes, normalizes and
 * reorders that Mat into a 1x3x112x112 tensor, and the session's output comes back as a float
 * array. detect runs the same path on a Mat, scales the result to unit length and stores it in a
 * FaceContent. The session opens in the constructor and stays usable until close releases it along
 * with the environment.
 */
package com.brametix.indexer.vectorop;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;

import com.brametix.javacv.model.DNNModelHelper;
import com.brametix.util.ImageUtil;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.IOException;
import java.nio.FloatBuffer;
import java.util.Collections;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.opencv.opencv_java;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class FaceExtractEmbedding implements AutoCloseable {
    static {
        // org.opencv.core.Mat's native methods need the OpenCV library loaded first.
        Loader.load(opencv_java.class);
    }
    private static final int TARGET_IMAGE_SIZE = 112; // Target image size for the face recognition model (112x112)
    private static final Scalar MEAN_VAL = new Scalar(0.485, 0.456, 0.406, 0);  // ImageNet mean
    private static final Scalar SCALE_VAL = new Scalar(0.229, 0.224, 0.225, 0);
    private OrtEnvironment env; // ONNX Runtime environment
    /**
     * Created once in the constructor and shared by every call to extractEmbedding and detect.
     */
    private OrtSession session;

    /**
     * Holder that detect fills; flag becomes true only after an embedding is stored, so an empty
     * input Mat leaves it unchanged.
     */
    class FaceContent {
        private float[] embedding;
        private int dim;
        private boolean flag;

        public float[] getEmbedding() {
            return embedding;
        }

        public void setEmbedding(float[] embedding) {
            this.embedding = embedding;
        }

        public int getDim() {
            return dim;
        }

        public void setDim(int dim) {
            this.dim = dim;
        }

        public boolean isFlag() {
            return flag;
        }

        public void setFlag(boolean flag) {
            this.flag = flag;
        }
    }

    public FaceExtractEmbedding() throws OrtException, IOException {
        env = OrtEnvironment.getEnvironment();
        OrtSession.SessionOptions sessionOptions = new OrtSession.SessionOptions();
        sessionOptions.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.BASIC_OPT);
        // Loads the model from the path DNNModelHelper gives, with basic graph optimizations; any
        // failure propagates out of the constructor.
        session = env.createSession(DNNModelHelper.getArcFaceModelPath(), sessionOptions);
    }

    /**
     * Closes the session before the environment; an OrtException from either is printed, not
     * rethrown, and if session.close throws, env.close is skipped.
     */
    public void close() throws OrtException, IOException {
        try {
            if (session != null) {
                session.close();
            }
            if (env != null) {
                env.close();
            }

        } catch (OrtException e) {
            e.printStackTrace();
        }

        System.out.println("extract embedding close..");
    }

    private OnnxTensor transform(Mat mat) throws OrtException {


        Mat resizedImage = new Mat();
        // Stretches to 112x112 without keeping the aspect ratio.
        Imgproc.resize(mat, resizedImage, new Size(TARGET_IMAGE_SIZE, TARGET_IMAGE_SIZE));

        // Convert BGR to RGB
        Imgproc.cvtColor(resizedImage, resizedImage, Imgproc.COLOR_BGR2RGB);

        // Normalize pixel values to [0, 1]
        Mat floatImage = new Mat();
        resizedImage.convertTo(floatImage, CvType.CV_32F, 1.0 / 255.0);

        // Full-size mats filled with the per-channel constants let subtract and divide work
        // element by element; a red value of 255 gives (1.0 - 0.485) / 0.229, about 2.249, and 0
        // gives about -2.118.
        Mat meanMat =  Mat.zeros(floatImage.size(), floatImage.type());
        meanMat.setTo(MEAN_VAL);
        Mat scaleMat =  Mat.zeros(floatImage.size(), floatImage.type());
        scaleMat.setTo(SCALE_VAL);

        Mat normalizedMat = new Mat();
        Core.subtract(floatImage, meanMat, normalizedMat);
        Core.divide(normalizedMat, scaleMat, normalizedMat);


        float[] chwImage = new float[3 * TARGET_IMAGE_SIZE * TARGET_IMAGE_SIZE];
        final int hwSize = TARGET_IMAGE_SIZE*TARGET_IMAGE_SIZE;
        // OpenCV keeps pixels interleaved, so 12544 pixels times 3 channels gives 37632 floats,
        // the same length as chwImage.
        float[] data = new float[(int) (normalizedMat.total() * normalizedMat.channels())];

        normalizedMat.get(0, 0, data);

        // Reorders to planar channel-first layout for the tensor: channel c of pixel i moves from
        // data[i*3+c] to chwImage[c*12544+i], so pixel 1, channel 2 goes from index 5 to 25089.
        for (int c = 0; c < 3; c++) {
            for (int i = 0; i < hwSize; i++) {
                chwImage[c * hwSize + i] = data[i * 3 + c];
            }
        }
        return OnnxTensor.createTensor(env, FloatBuffer.wrap(chwImage), new long[]{1, 3, TARGET_IMAGE_SIZE, TARGET_IMAGE_SIZE});
    }

    /**
     * The raster must be byte-backed with three bytes per pixel in BGR order, so that the cast and
     * the row-major layout of a CV_8UC3 Mat line up.
     */
    public static Mat bufferedImageToMat(BufferedImage bufferedImage) {
        Mat mat = new Mat(bufferedImage.getHeight(), bufferedImage.getWidth(), CvType.CV_8UC3);

        // Convert BufferedImage to byte array and load it into the Mat object
        byte[] pixels = ((DataBufferByte) bufferedImage.getRaster().getDataBuffer()).getData();
        // The pixels are already BGR (TYPE_3BYTE_BGR), as transform expects.
        mat.put(0, 0, pixels);
        return mat;
    }

    /**
     * Returns the model output as it comes; unlike detect, it does not scale the vector to unit
     * length.
     */
    public float[] extractEmbedding(byte[] imgData) throws OrtException {
        BufferedImage bi = ImageUtil.toBufferedImage(imgData);
        Mat mat = bufferedImageToMat(bi);
        return extractEmbedding(mat);
    }

    private float[] extractEmbedding(Mat mat) throws OrtException {
        // The tensor is fed under the session's first input name, and both the tensor and the
        // result are closed when the block ends.
        try (OnnxTensor inputTensor = transform(mat);
                OrtSession.Result result = session.run(Collections.singletonMap(session.getInputNames().iterator().next(), inputTensor))) {
            // The output is read as [batch][dim]; with a batch of one, row 0 is the embedding.
            float[][] outputTensor = (float[][])result.get(0).getValue();
            return outputTensor[0];
        }
    }

    public void detect(Mat mat, FaceExtractEmbedding.FaceContent faceContent) throws OrtException {
        if (mat.empty()){
            return;
        }
        float[] embeddingValues;
        try (OnnxTensor inputTensor = transform(mat);
                OrtSession.Result result = session.run(Collections.singletonMap(session.getInputNames().iterator().next(), inputTensor))) {
            OnnxTensor embedding = (OnnxTensor) result.get(0);
            // getFloatBuffer copies the values, so they outlive the closed result.
            embeddingValues = embedding.getFloatBuffer().array();
        }
        // Divides by the Euclidean norm so the vector has length 1: values 3 and 4 give a norm of
        // 5 and become 0.6 and 0.8.
        int hiddenDim = embeddingValues.length;
        float norm = 0;
        for (float val: embeddingValues){
            norm += val *  val;
        }
        norm = (float) Math.sqrt(norm);
        for (int i = 0; i < hiddenDim; i++){
            embeddingValues[i] = embeddingValues[i] / norm;
            System.out.println(embeddingValues[i]);
        }
        // Stores the unit vector and its length, then marks the holder as filled.
        faceContent.setEmbedding(embeddingValues);
        faceContent.setDim(hiddenDim);
        faceContent.setFlag(true);
        return;
    }
}

package com.brametix.javacv.model;

import com.brametix.config.AppDirConfig;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Where the neural network models live: <home>/models.
 */
public class DNNModelHelper {

	/** the ArcFace face-embedding model, <home>/models/arcface.onnx */
	public static String getArcFaceModelPath() throws FileNotFoundException {
		File model = new File(new File(AppDirConfig.getInstance().getHomeDir(), "models"), "arcface.onnx");
		if (!model.isFile()) {
			throw new FileNotFoundException("ArcFace model not found: " + model.getAbsolutePath());
		}
		return model.getAbsolutePath();
	}
}

package com.brametix;

import com.brametix.dbs.AMDB;
import com.brametix.dbs.IDBConnection;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.apache.ibatis.session.SqlSession;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Java2DFrameConverter;

/**
 * A fresh home folder (am.home) for one test class, and SQL run on its database.
 */
public class TestHome {

	public static Path create() throws IOException {
		Path home = Files.createTempDirectory("am-home");
		System.setProperty("am.home", home.toString());
		return home;
	}

	/** Runs one statement with its parameters. */
	public static void sql(String statement, Object... params) throws Exception {
		try (SqlSession session = AMDB.getConnection(IDBConnection.DBType.AMDB).openSession()) {
			Connection conn = session.getConnection();
			try (PreparedStatement ps = conn.prepareStatement(statement)) {
				for (int i = 0; i < params.length; i++) {
					ps.setObject(i + 1, params[i]);
				}
				ps.executeUpdate();
			}
		}
	}

	/** Writes an MP4 video of the given length (10 frames a second, 160x120) whose pictures depend on seed. */
	public static Path video(Path file, int seconds, int seed) throws Exception {
		try (FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(file.toFile(), 160, 120);
				Java2DFrameConverter converter = new Java2DFrameConverter()) {
			recorder.setFormat("mp4");
			recorder.setFrameRate(10);
			recorder.start();
			for (int i = 0; i < seconds * 10; i++) {
				BufferedImage img = new BufferedImage(160, 120, BufferedImage.TYPE_3BYTE_BGR);
				Graphics2D g = img.createGraphics();
				g.setColor(Color.getHSBColor((seed * 0.37f + i / 10 * 0.11f) % 1f, 0.8f, 0.9f));
				g.fillRect(0, 0, 160, 120);
				g.setColor(Color.getHSBColor((seed * 0.61f) % 1f, 1f, 0.4f));
				g.fillOval(20 + seed * 17 % 80, 10 + i % 60, 50, 50);
				g.dispose();
				recorder.record(converter.convert(img));
			}
			recorder.stop();
		}
		return file;
	}

	/** Work whose standard output a test reads. */
	public interface Work {
		void run() throws Exception;
	}

	/** What the work prints on standard output. */
	public static String printed(Work work) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			work.run();
		} finally {
			System.setOut(old);
		}
		return bytes.toString();
	}
}

package com.bririrex.app.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoggerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        Logger.setLogDir(null);
        Logger.setDebug(true);
    }

    @Test
    public void logsGoToTheDayFileInTheLogDir() throws Exception {
        Logger.setLogDir(tmp.getRoot().getPath() + "/");
        Logger.info("LoggerTest", "hello file");
        Logger.error("LoggerTest", new IllegalStateException("boom"));
        Logger.setDebug(false);
        Logger.debug("LoggerTest", "hidden");

        File[] logs = tmp.getRoot().listFiles();
        assertEquals(1, logs.length);
        assertTrue(logs[0].getName().endsWith(".log"));
        String text = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("I/LoggerTest"));
        assertTrue(text.contains("hello file"));
        assertTrue(text.contains("IllegalStateException: boom"));
        assertTrue(!text.contains("hidden"));
    }

    @Test
    public void cleanOldLogsKeepsTheNewestLogFiles() throws Exception {
        Logger.setLogDir(tmp.getRoot().getPath());
        File old = tmp.newFile("20200101.log");
        File other = tmp.newFile("notes.txt");
        old.setLastModified(1000L);
        Logger.info("LoggerTest", "today");

        LogcatUtils.cleanOldLogs(Logger.logPath, 1);

        assertTrue(!old.exists());
        assertTrue(other.exists());
        assertEquals(2, tmp.getRoot().list().length);
    }
}

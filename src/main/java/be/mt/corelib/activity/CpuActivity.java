/*
 * Builds one scrolling text from the primary ABI, the processor count the runtime sees, and each
 * line of the kernel's CPU info file, read on the UI thread in onCreate.
 */
package be.mt.corelib.activity;

import android.os.Build;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import be.mt.cherry.activities.base.SherlockBaseActivity;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Hidden screen (dial code ##2785623##) showing the device's processor: its ABI, core count and
 * /proc/cpuinfo.
 */
public class CpuActivity extends SherlockBaseActivity {

	private static final String CPU_INFO = "/proc/cpuinfo";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		StringBuilder text = new StringBuilder();
		text.append("ABI: ").append(Build.CPU_ABI).append('\n');
		text.append("Cores: ").append(Runtime.getRuntime().availableProcessors()).append("\n\n");
		try {
			BufferedReader reader = new BufferedReader(new FileReader(CPU_INFO));
			try {
				for (String line = reader.readLine(); line != null; line = reader.readLine()) {
					text.append(line).append('\n');
				}
			} finally {
				// Closes the reader even when readLine throws.
				reader.close();
			}
		} catch (IOException e) {
			// A read failure appends the path and the error after the lines already gathered, so
			// the ABI and core count still show.
			text.append(CPU_INFO).append(": ").append(e.getMessage());
		}
		TextView view = new TextView(this);
		view.setText(text);
		ScrollView scroll = new ScrollView(this);
		scroll.addView(view);
		setContentView(scroll);
	}
}

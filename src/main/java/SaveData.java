import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A record's values, written in order and read back in the same order. A read past the end
 * throws, so the caller keeps its current value.
 */
public final class SaveData {
	private ByteArrayOutputStream bytes;
	private DataOutputStream out;
	private DataInputStream in;

	/**
	 * Write mode: in stays null, so reads work only on an instance built from data.
	 */
	private SaveData() {
		bytes = new ByteArrayOutputStream();
		out = new DataOutputStream(bytes);
	}

	/**
	 * Read mode: bytes and out stay null, so writes and toByteArray work only on an instance from
	 * create.
	 */
	SaveData(byte[] data) {
		in = new DataInputStream(new ByteArrayInputStream(data));
	}

	public static SaveData create() {
		return new SaveData();
	}

	public void writeBoolean(boolean value) {
		try {
			out.writeBoolean(value);
		} catch (IOException e) {
		}
	}

	public void writeInt(int value) {
		try {
			// Four bytes, big-endian, which readInt reads back the same way.
			out.writeInt(value);
		} catch (IOException e) {
		}
	}

	public boolean readBoolean() throws IOException {
		return in.readBoolean();
	}

	public int readInt() throws IOException {
		return in.readInt();
	}

	byte[] toByteArray() {
		return bytes.toByteArray();
	}
}

/**
 * Named node base: readFrom clears the stream's bit state before reading the name; apply and reset
 * do nothing.
 */
abstract class ModelNode {

  String name;
  float[][] faceUvs;

  void readFrom( ByteStream stream ) {

	stream.resetBits();

	name = stream.readString();
  }

  void apply(IndexCycle cycle) {

  }

  void reset() {

  }
}

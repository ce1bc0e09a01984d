package app.settings;

import java.net.InetAddress;
import java.nio.ByteBuffer;

import functions.UnaryFunction;
import lambdas.FunctionImpl;
import util.types.UnsignedInt;

public final class IpToIntFunction extends FunctionImpl implements UnaryFunction {
  public static final IpToIntFunction instance = new IpToIntFunction();

  @Override
  public Object invoke(Object value) {
    try {
      String ip = (String) value;
      // InetAddress.getByName may do a name lookup when given a host name; its
      // UnknownHostException is rethrown unchecked through sneakyThrow.
      int address = ByteBuffer.wrap(InetAddress.getByName(ip).getAddress()).getInt();
      return new UnsignedInt(address);
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  public IpToIntFunction() {
    super(1);
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}

package listener;

public interface UdpListener {
}

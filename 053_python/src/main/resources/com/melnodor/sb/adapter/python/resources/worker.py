# Worker of the Python operators (PythonProxyImpl is the other end): connects to the loopback port given in
# _SERVER_PORT and answers requests in order, in one namespace that lives as long as the process.
#   S <name> <pickle>  set a variable                        -> N
#   G <name>           get a variable                        -> V <pickle>, or E <message>
#   X <script>         run a script                          -> N, or E <message>
# A request is a one-byte frame type; strings are a 4-byte big-endian length and UTF-8 bytes; values are pickles
# (protocol 2, as the Java side writes them).
import os
import pickle
import socket
import struct
import sys
import traceback


def read_string(stream):
    size = stream.read(4)
    if len(size) < 4:
        raise EOFError("stream connection terminated")
    return stream.read(struct.unpack(">i", size)[0]).decode("utf-8")


def write_string(stream, value):
    data = value.encode("utf-8")
    stream.write(struct.pack(">i", len(data)))
    stream.write(data)


def main():
    connection = socket.create_connection(("127.0.0.1", int(os.environ["_SERVER_PORT"])))
    requests = connection.makefile("rb")
    replies = connection.makefile("wb")
    namespace = {"__name__": "__main__", "__builtins__": __builtins__}
    while True:
        frame = requests.read(1)
        if not frame:
            break
        if frame == b"S":
            name = read_string(requests)
            namespace[name] = pickle.load(requests)
            replies.write(b"N")
        elif frame == b"G":
            name = read_string(requests)
            try:
                data = pickle.dumps(namespace[name], protocol=2)
            except KeyError:
                replies.write(b"E")
                write_string(replies, "NameError: name '%s' is not defined" % name)
            except Exception:
                replies.write(b"E")
                write_string(replies, traceback.format_exc())
            else:
                replies.write(b"V")
                replies.write(data)
        elif frame == b"X":
            script = read_string(requests)
            try:
                exec(compile(script, "<script>", "exec"), namespace)
            except Exception:
                replies.write(b"E")
                write_string(replies, traceback.format_exc())
            else:
                replies.write(b"N")
            sys.stdout.flush()
            sys.stderr.flush()
        else:
            raise ValueError("unexpected frame type %r" % frame)
        replies.flush()


if __name__ == "__main__":
    main()

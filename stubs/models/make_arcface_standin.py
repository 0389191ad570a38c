# Stand-in for the ArcFace face-embedding model (the real weights can't be had here).
# Writes arcface.onnx: an ONNX ModelProto, encoded by hand as protobuf, whose graph is
# AveragePool (kernel and stride 28) then Flatten: input x 1x3x112x112 float -> output y 1x48 float,
# so the vector is the mean colour of each 28x28 block of each channel. Standard library only.
import os

def v(n):  # protobuf varint
    b = b""
    while n > 127:
        b += bytes([n & 127 | 128]); n >>= 7
    return b + bytes([n])

def f(num, val):  # field: int -> varint, bytes/str -> length-delimited
    if isinstance(val, int):
        return v(num << 3) + v(val)
    val = val.encode() if isinstance(val, str) else val
    return v(num << 3 | 2) + v(len(val)) + val

def ints(name, *xs):  # AttributeProto of type INTS (7)
    return f(1, name) + b"".join(f(8, x) for x in xs) + f(20, 7)

def tensor(name, *dims):  # ValueInfoProto of a float tensor
    return f(1, name) + f(2, f(1, f(1, 1) + f(2, b"".join(f(1, f(1, d)) for d in dims))))

pool = f(1, "x") + f(2, "p") + f(4, "AveragePool") + f(5, ints("kernel_shape", 28, 28)) + f(5, ints("strides", 28, 28))
flat = f(1, "p") + f(2, "y") + f(4, "Flatten")
graph = f(1, pool) + f(1, flat) + f(2, "g") + f(11, tensor("x", 1, 3, 112, 112)) + f(12, tensor("y", 1, 48))
model = f(1, 7) + f(7, graph) + f(8, f(2, 13))
with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "arcface.onnx"), "wb") as out:
    out.write(model)

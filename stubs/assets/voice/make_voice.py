# Stand-in for the Piper voice en_AU-librivox-medium, which can't be had here: writes a tiny ONNX
# model with Piper's inputs and its JSON config beside this script. Run with Debian's python3-onnx:
#   /usr/bin/python3 stubs/assets/voice/make_voice.py
# The model loads no weights: each phoneme id becomes a short tone whose pitch rises with the id,
# moved by the speaker id; scales[0] sets the loudness and scales[1] (length) the tone's length.
import json, math, os
import onnx
from onnx import TensorProto, helper as h

RATE = 16000     # samples a second, written to the config as audio.sample_rate
TONE = 800       # samples a phoneme id at length scale 1 (50 ms)
here = os.path.dirname(os.path.abspath(__file__))
name = os.path.join(here, "en_AU-librivox-medium.onnx")

symbols = ["_", "^", "$", " "] + list("!'(),-.:;?") + list("abcdefghijklmnopqrstuvwxyz") \
    + list("æɑɒɔəɚɛɜɪʊʌʃʒθðŋɹɾʔɐɡᵻˈˌː") + ["ʤ", "ʧ"]
config = {
    "audio": {"sample_rate": RATE},
    "num_speakers": 10,
    "inference": {"noise_scale": 0.667, "length_scale": 1.0, "noise_w": 0.8},
    "phoneme_id_map": {s: [i] for i, s in enumerate(symbols)},
}

def const(n, v, t=TensorProto.FLOAT, dims=()):
    return h.make_tensor(n, t, dims, v if isinstance(v, list) else [v])

nodes = [
    h.make_node("Cast", ["input"], ["ids"], to=TensorProto.FLOAT),
    h.make_node("Reshape", ["ids", "col"], ["ids_col"]),
    h.make_node("Cast", ["sid"], ["sid_f"], to=TensorProto.FLOAT),
    h.make_node("Mul", ["ids_col", "step"], ["rise"]),
    h.make_node("Mul", ["sid_f", "sid_step"], ["shift"]),
    h.make_node("Add", ["rise", "shift"], ["moved"]),
    h.make_node("Add", ["moved", "base"], ["freq"]),
    h.make_node("Gather", ["scales", "one_i"], ["len_scale"]),
    h.make_node("Mul", ["len_scale", "tone"], ["limit"]),
    h.make_node("Range", ["zero", "limit", "one"], ["n"]),
    h.make_node("Unsqueeze", ["n", "axis0"], ["n_row"]),
    h.make_node("Mul", ["freq", "n_row"], ["cycles"]),
    h.make_node("Mul", ["cycles", "two_pi_t"], ["phase"]),
    h.make_node("Sin", ["phase"], ["wave"]),
    h.make_node("Gather", ["scales", "zero_i"], ["amp"]),
    h.make_node("Mul", ["wave", "amp"], ["loud"]),
    h.make_node("Reshape", ["loud", "out_shape"], ["output"]),
]
inits = [
    const("col", [-1, 1], TensorProto.INT64, [2]),
    const("out_shape", [1, 1, -1], TensorProto.INT64, [3]),
    const("axis0", [0], TensorProto.INT64, [1]),
    const("zero_i", 0, TensorProto.INT64), const("one_i", 1, TensorProto.INT64),
    const("step", 8.0), const("sid_step", 12.0), const("base", 180.0),
    const("tone", float(TONE)), const("zero", 0.0), const("one", 1.0),
    const("two_pi_t", 2 * math.pi / RATE),
]
graph = h.make_graph(nodes, "piper_stand_in", [
    h.make_tensor_value_info("input", TensorProto.INT64, [1, "phonemes"]),
    h.make_tensor_value_info("input_lengths", TensorProto.INT64, [1]),
    h.make_tensor_value_info("scales", TensorProto.FLOAT, [3]),
    h.make_tensor_value_info("sid", TensorProto.INT64, [1]),
], [h.make_tensor_value_info("output", TensorProto.FLOAT, [1, 1, "samples"])], inits)
model = h.make_model(graph, opset_imports=[h.make_opsetid("", 13)], ir_version=7)
onnx.checker.check_model(model)
onnx.save(model, name)
with open(name + ".json", "w", encoding="utf-8") as f:
    json.dump(config, f, ensure_ascii=False, indent=1)

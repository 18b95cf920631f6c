#!/usr/bin/env python3
"""Writes src/main/assets/buraco.onnx, the model OnnxPotholeModel loads.

usage: python3 tools/make_buraco_onnx.py [out.onnx]   (needs the onnx package; opset 13)

Input `imagem` float32[1,3,512,512], NCHW RGB with ImageNet normalisation. Outputs, per anchor
(an 11x11 grid of 192x192 px windows at a 32 px stride, N = 121, row-major):
  logits          [1,N,2]  0 = fundo (constant 0), 1 = buraco
  box_regression  [1,N,4]  (dx, dy, dw, dh) with the decoder's weights [10, 10, 5, 5]
  anchors         [1,N,4]  xyxy in input pixels

No training: the graph measures what a pothole looks like from above, a patch clearly darker
than the road around it.
  1. luma in 0..1 (undoing the normalisation, (R+2G+B)/4) averaged over 4x4 px cells -> 128x128.
  2. contrast of each cell against the mean of the 49x49 cells around it: (local - luma) / local;
     darkness D = max(0, contrast - 0.3).
  3. per window: dark mass M0 = sum D and the first and second moments of D; the deltas move and
     size the anchor onto the dark patch (centroid; width = sqrt(12 var + 1) cells, exact for a
     uniform patch), so every window that holds the whole patch gives the same box and NMS
     keeps one.
  4. pothole logit = min(M0 - 3, 50 (M0 / max of M0 over the neighbouring windows - 0.9)): enough
     dark mass, and only the windows holding (nearly) all of it. A plain road has no cell 30 %
     darker than its surroundings, so M0 = 0 and the score is ~0.
"""
import math
import sys

import numpy as np
import onnx
from onnx import TensorProto, helper, numpy_helper

ENTRADA = 512
CELULA = 4                      # px per luma cell
GRADE = ENTRADA // CELULA       # 128 cells per side
JANELA = 48                     # window side, cells (192 px)
PASSO = 8                       # window stride, cells (32 px)
VIZINHANCA = 49                 # cells of the local mean
LIMIAR = 0.3                    # contrast a dark cell must exceed
MASSA_MIN = 3.0                 # dark mass (cells x darkness) for score 0.5
Q0, KQ = 0.9, 50.0              # share of the neighbourhood's maximum mass
VIZ_MAX = 7                     # windows (per side) of that neighbourhood

MEDIA = [0.485, 0.456, 0.406]
DESVIO = [0.229, 0.224, 0.225]
PESO_LUMA = [0.25, 0.5, 0.25]

LADO = (GRADE - JANELA) // PASSO + 1   # 11 windows per side
N = LADO * LADO


def construir():
    inits = []
    nodes = []

    def const(nome, arr):
        if all(t.name != nome for t in inits):
            inits.append(numpy_helper.from_array(np.asarray(arr, dtype=np.float32), nome))
        return nome

    def no(op, ins, outs, **kw):
        nodes.append(helper.make_node(op, ins, outs, **kw))
        return outs[0]

    # 1. luma per 4x4 cell, back in 0..1: x = (p - m) / s  ->  p = x s + m
    w = np.zeros((1, 3, CELULA, CELULA), np.float32)
    for c in range(3):
        w[0, c] = PESO_LUMA[c] * DESVIO[c] / (CELULA * CELULA)
    b = [sum(PESO_LUMA[c] * MEDIA[c] for c in range(3))]
    luma = no('Conv', ['imagem', const('w_luma', w), const('b_luma', b)], ['luma'],
              kernel_shape=[CELULA, CELULA], strides=[CELULA, CELULA])

    # 2. contrast against the local mean, then darkness above LIMIAR
    meio = VIZINHANCA // 2
    local = no('AveragePool', [luma], ['local'], kernel_shape=[VIZINHANCA, VIZINHANCA],
               strides=[1, 1], pads=[meio] * 4, count_include_pad=0)
    dif = no('Sub', [local, luma], ['dif'])
    contraste = no('Div', [dif, no('Add', [local, const('eps_local', 1e-3)], ['local_eps'])],
                   ['contraste'])
    escuro = no('Relu', [no('Sub', [contraste, const('limiar', LIMIAR)], ['acima'])], ['escuro'])

    # 3. moments of the darkness per window; u, v centred on the window, in cells
    eixo = np.arange(JANELA, dtype=np.float32) + 0.5 - JANELA / 2
    u = np.tile(eixo, (JANELA, 1))
    v = u.T
    km = np.stack([np.ones_like(u), u, v, u * u, v * v])[:, None]      # [5,1,48,48]
    mom = no('Conv', [escuro, const('w_mom', km)], ['momentos'],
             kernel_shape=[JANELA, JANELA], strides=[PASSO, PASSO])
    nomes = ['m0', 'mu', 'mv', 'muu', 'mvv']
    nodes.append(helper.make_node('Split', [mom], nomes, axis=1))
    m0e = no('Add', ['m0', const('eps_massa', 1e-6)], ['m0e'])
    dc, ds = {}, {}
    for nome in ('u', 'v'):
        media = no('Div', ['m' + nome, m0e], ['media_' + nome])
        quad = no('Div', ['m' + nome * 2, m0e], ['quad_' + nome])
        var = no('Relu', [no('Sub', [quad, no('Mul', [media, media], ['med2_' + nome])],
                              ['var0_' + nome])], ['var_' + nome])
        lado = no('Sqrt', [no('Add', [no('Mul', [var, const('doze', 12.0)], ['v12_' + nome]),
                                      const('um', 1.0)], ['v12p_' + nome])], ['lado_' + nome])
        # decoder: cx = acx + dx/10 * aw, w = aw * exp(dw/5); aw = JANELA cells
        dc[nome] = no('Mul', [media, const('k_centro', 10.0 / JANELA)], ['dc_' + nome])
        log5 = no('Mul', [no('Log', [lado], ['log_' + nome]), const('cinco', 5.0)], ['l5_' + nome])
        ds[nome] = no('Sub', [log5, const('k_lado', 5.0 * math.log(JANELA))], ['ds_' + nome])
    reg = no('Concat', [dc['u'], dc['v'], ds['u'], ds['v']], ['reg4'], axis=1)

    # 4. logits: [fundo = 0, buraco]
    vm = VIZ_MAX // 2
    maximo = no('MaxPool', ['m0'], ['m0_max'], kernel_shape=[VIZ_MAX, VIZ_MAX], strides=[1, 1],
                pads=[vm] * 4)
    q = no('Div', ['m0', no('Add', [maximo, const('eps_max', 1e-6)], ['m0_max_eps'])], ['parcela'])
    por_massa = no('Sub', ['m0', const('massa_min', MASSA_MIN)], ['por_massa'])
    por_parcela = no('Mul', [no('Sub', [q, const('q0', Q0)], ['q_menos']), const('kq', KQ)],
                     ['por_parcela'])
    buraco = no('Min', [por_massa, por_parcela], ['logit_buraco'])
    fundo = no('Mul', [buraco, const('zero', 0.0)], ['logit_fundo'])
    lg = no('Concat', [fundo, buraco], ['logits2'], axis=1)

    inits.append(numpy_helper.from_array(np.array([1, 2, N], np.int64), 'forma_logits'))
    inits.append(numpy_helper.from_array(np.array([1, 4, N], np.int64), 'forma_reg'))
    nodes.append(helper.make_node('Reshape', [lg, 'forma_logits'], ['logits_cn']))
    nodes.append(helper.make_node('Reshape', [reg, 'forma_reg'], ['reg_cn']))
    nodes.append(helper.make_node('Transpose', ['logits_cn'], ['logits'], perm=[0, 2, 1]))
    nodes.append(helper.make_node('Transpose', ['reg_cn'], ['box_regression'], perm=[0, 2, 1]))

    # anchors: window (linha, coluna) -> xyxy in input px, same row-major order
    anc = np.zeros((1, N, 4), np.float32)
    for i in range(LADO):
        for j in range(LADO):
            x0, y0 = j * PASSO * CELULA, i * PASSO * CELULA
            anc[0, i * LADO + j] = [x0, y0, x0 + JANELA * CELULA, y0 + JANELA * CELULA]
    nodes.append(helper.make_node('Constant', [], ['anchors'],
                                  value=numpy_helper.from_array(anc, 'anchors_valor')))

    g = helper.make_graph(
        nodes, 'buraco_contraste',
        [helper.make_tensor_value_info('imagem', TensorProto.FLOAT, [1, 3, ENTRADA, ENTRADA])],
        [helper.make_tensor_value_info('logits', TensorProto.FLOAT, [1, N, 2]),
         helper.make_tensor_value_info('box_regression', TensorProto.FLOAT, [1, N, 4]),
         helper.make_tensor_value_info('anchors', TensorProto.FLOAT, [1, N, 4])],
        inits)
    m = helper.make_model(g, opset_imports=[helper.make_opsetid('', 13)],
                          producer_name='make_buraco_onnx')
    m.ir_version = 7
    onnx.checker.check_model(m, full_check=True)
    return m


if __name__ == '__main__':
    saida = sys.argv[1] if len(sys.argv) > 1 else 'src/main/assets/buraco.onnx'
    onnx.save(construir(), saida)
    print('wrote', saida, 'anchors', N)

"""Kernel side of the notebook's variables view: each function prints pydevd's XML of notebook variables for the IDE."""
import base64
import struct
import types
import zlib

from IPython import get_ipython

import pydev_jupyter_utils

pydev_jupyter_utils._import_pydevd()
from _pydevd_bundle import pydevd_vars, pydevd_xml  # noqa: E402

_loading_policy = 'SYNC'
_type_renderers = {}


def _namespace():
    shell = get_ipython()
    return shell.user_ns, shell.user_ns_hidden


def _print_xml(xml):
    print('<xml>%s</xml>' % xml)


def _var_to_xml(value, name, do_trim=True):
    renderer = _type_renderers.get('%s.%s' % (type(value).__module__, type(value).__name__))
    if renderer is not None:
        try:
            value = eval(renderer, {'self': value})
        except Exception:
            pass
    return pydevd_xml.var_to_xml(value, name, trim_if_too_big=do_trim, evaluate_full_value=_loading_policy != 'ON_DEMAND')


def _resolve(path):
    names = path.split('\t')
    user_ns, _ = _namespace()
    return pydevd_vars.resolve_var_object(user_ns[names[0]], '\t'.join(names[1:]) if len(names) > 1 else None)


def set_loading_policy(policy):
    global _loading_policy
    _loading_policy = policy


def set_type_renderers(renderers):
    """renderers: (qualified type name, expression over `self` that gives the shown value) pairs."""
    _type_renderers.clear()
    _type_renderers.update(renderers)


def _group(name, value):
    """None for the helpers' own names; SPECIAL for modules and names that start with '_'; else DEFAULT."""
    module = value.__name__ if isinstance(value, types.ModuleType) else getattr(value, '__module__', None)
    if isinstance(module, str) and module.startswith('pydev_jupyter_'):
        return None
    return 'SPECIAL' if name.startswith('_') or isinstance(value, types.ModuleType) else 'DEFAULT'


def get_frame(group):
    """The notebook's variables of the group (none are RETURN values), without IPython's own."""
    user_ns, hidden = _namespace()
    names = [name for name in sorted(user_ns) if name not in hidden and _group(name, user_ns[name]) == group]
    _print_xml(''.join(_var_to_xml(user_ns[name], name) for name in names))


def evaluate(expression, do_trunc):
    user_ns, _ = _namespace()
    try:
        result = eval(compile(expression, '<string>', 'eval'), user_ns)
    except SyntaxError:
        exec(compile(expression, '<string>', 'exec'), user_ns)
        result = None
    _print_xml(_var_to_xml(result, expression, do_trunc))


def load_variable(path):
    """Children of the variable at path (names joined by tabs), from the given offset when path starts with one."""
    offset = 0
    first, _, rest = path.partition('\t')
    if first.isdigit() and rest:
        offset, path = int(first), rest
    children = pydevd_xml.get_type(_resolve(path))[2].get_dictionary(_resolve(path))
    _print_xml(''.join(_var_to_xml(value, str(name)) for name, value in list(children.items())[offset:offset + 100]))


def load_async_values(paths):
    _print_xml(''.join(_var_to_xml(_resolve(path), path.split('\t')[-1]) for path in paths))


def get_array(path, row_offset, col_offset, rows, cols, value_format):
    print(pydevd_vars.table_like_struct_to_xml(_resolve(path), path.split('\t')[-1], row_offset, col_offset, rows, cols, value_format))


def _png(pixels):
    """A grayscale PNG of rows of 0..255 values."""
    height, width = len(pixels), len(pixels[0])
    raw = b''.join(b'\x00' + bytes(row) for row in pixels)

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)

    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 0, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def exec_table_command(path, command_type):
    """IMAGE: the numeric 2-D table at path as a grayscale PNG, base64, its values scaled from min..max to 0..255."""
    if command_type != 'IMAGE':
        raise ValueError('Unknown table command %s' % command_type)
    table = _resolve(path)
    table = table.to_numpy() if hasattr(table, 'to_numpy') else table
    rows = [row if isinstance(row, list) else [row] for row in (table.tolist() if hasattr(table, 'tolist') else table)]
    rows = [[float(value) for value in row] for row in rows]
    low, high = min(map(min, rows)), max(map(max, rows))
    scale = 255.0 / (high - low) if high > low else 0.0
    print(base64.b64encode(_png([[int((value - low) * scale) for value in row] for row in rows])).decode('ascii'))

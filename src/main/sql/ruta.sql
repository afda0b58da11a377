-- The app's own tables on the company's MariaDB: route orders with their lines, and GPS routes
-- with their points.
CREATE TABLE IF NOT EXISTS ruta_pedidos (
  id INT AUTO_INCREMENT PRIMARY KEY,
  uuid CHAR(32) NOT NULL UNIQUE,
  hash CHAR(64) NOT NULL,
  foliounico VARCHAR(40) NOT NULL,
  total DECIMAL(16,4) NOT NULL,
  formulario LONGTEXT,
  estado VARCHAR(20) NOT NULL,
  cliente BIGINT NOT NULL DEFAULT 0,
  nombre_cliente VARCHAR(250) NOT NULL DEFAULT '',
  empleado BIGINT NOT NULL,
  empresa INT NOT NULL,
  bodega INT NOT NULL,
  caja INT NOT NULL,
  serie VARCHAR(10) NOT NULL DEFAULT '',
  dispositivo VARCHAR(32) NOT NULL DEFAULT '',
  recorrido VARCHAR(32) NOT NULL DEFAULT '',
  latitud DECIMAL(10,7),
  longitud DECIMAL(10,7),
  nota VARCHAR(1000) NOT NULL DEFAULT '',
  creado DATETIME NOT NULL,
  KEY (empresa, bodega, empleado)
);
CREATE TABLE IF NOT EXISTS ruta_pedido_partidas (
  pedido CHAR(32) NOT NULL,
  renglon INT NOT NULL,
  codigo VARCHAR(20) NOT NULL,
  descripcion VARCHAR(150) NOT NULL,
  cantidad DECIMAL(14,4) NOT NULL,
  precio DECIMAL(14,4) NOT NULL,
  importe DECIMAL(16,4) NOT NULL,
  PRIMARY KEY (pedido, renglon)
);
CREATE TABLE IF NOT EXISTS ruta_recorridos (
  uuid CHAR(32) PRIMARY KEY,
  empleado BIGINT NOT NULL,
  empresa INT NOT NULL,
  bodega INT NOT NULL,
  caja INT NOT NULL,
  serie VARCHAR(10) NOT NULL DEFAULT '',
  dispositivo VARCHAR(32) NOT NULL DEFAULT '',
  iniciado DATETIME NOT NULL,
  finalizado DATETIME
);
CREATE TABLE IF NOT EXISTS ruta_recorrido_puntos (
  recorrido CHAR(32) NOT NULL,
  punto BIGINT NOT NULL,
  latitud DECIMAL(10,7) NOT NULL,
  longitud DECIMAL(10,7) NOT NULL,
  precision_m DECIMAL(10,2) NOT NULL,
  fecha DATETIME NOT NULL,
  PRIMARY KEY (recorrido, punto)
);
